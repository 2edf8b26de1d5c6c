/*
 * Shows a face-to-face QR code. On start it asks the view model for the code data, and when that
 * data arrives it loads a background image and draws the code from a URL. The confirm button
 * requests storage permissions. The permission callback then either saves a screenshot of the code
 * area to the gallery or asks the user to enable storage.
 */
package com.teltedor.ui.welfare

import android.Manifest
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.imageloader.load
import com.teltedor.databinding.ActivityWelfareFaceCodeBinding
import com.teltedor.ext.initToolbar
import com.teltedor.utils.ScreenShotUtils
import com.teltedor.viewmodel.RewardViewModel
import com.uuzuche.lib_zxing.activity.CodeUtils
import org.jetbrains.anko.dip

class WelfareFaceCodeActivity : AppActivity<ActivityWelfareFaceCodeBinding, RewardViewModel>() {

    /**
     * 权限开启回调
     */
    private val storagePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            var granted = false
            // 以写存储以外的权限授予结果为准
            result.entries.forEach {
                // granted ends up as the result of the last entry whose key is not the write
                // permission. With the read and write permissions requested by the confirm button,
                // that is the read result. An empty result leaves granted false, so the hint toast
                // shows.
                if (it.key != Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                    granted = it.value
                }
            }

            if (granted) {
                saveScreenshot()
            } else {
                Toast.makeText(this, "请开启存储权限", Toast.LENGTH_SHORT).show()
            }
        }

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, "面对面扫码")
        val permissionList =
            arrayListOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
        // This only starts the request. The result comes back through faceToFaceInfo, which is
        // observed in observerData.
        viewModel.faceToFace()
        binding.btnConfirm.notFastClick {
            storagePermissions.launch(permissionList.toTypedArray())
        }

    }

    /**
     * 保存页面截图到相册
     */
    private fun saveScreenshot() {
        if (ScreenShotUtils.saveScreenshotFromView(binding.rlView, this)) {
            Toast.makeText(this, "已保存到相册", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show()
        }
    }


    override fun observerData() {
        /**
         * 面对面扫码
         */
        viewModel.run {
            faceToFaceInfo.observe(this@WelfareFaceCodeActivity) {
                this@WelfareFaceCodeActivity.parseState(it, {
                    // Failures go to faceErrorHandler instead of this block. The code bitmap is
                    // 200 dp square, converted to pixels by screen density, e.g. 400 × 400 px at
                    // density 2.0.
                    binding.ivBackground.load(it?.qrcodeBgimg)
                    // 字符转二维码
                    val codeBitmap: Bitmap =
                        CodeUtils.createImage(it?.qrcodeUrl, dip(200), dip(200), null)
                    binding.ivCode.setImageBitmap(codeBitmap)
                }, this@WelfareFaceCodeActivity.faceErrorHandler())
            }
        }
    }
}
