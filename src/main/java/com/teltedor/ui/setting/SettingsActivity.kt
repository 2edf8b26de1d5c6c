/*
 * Wires up the settings screen. On start it fills in the cache size and the upgrade status, then
 * attaches debounced click handlers. Clearing the cache and logging out each open a
 * BottomAlertDialog whose positive button runs an action object that receives this activity.
 * Unsubscribing clears both stored tokens, stops SocketService, finishes every activity on
 * ActivityStack and then opens MainActivity.
 */
package com.teltedor.ui.setting

import android.os.Bundle
import com.teltedor.R
import com.teltedor.app.PassengerApp
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.utils.ActivityStack
import com.teltedor.databinding.ActivitySettingsBinding
import com.teltedor.ext.initToolbar
import com.teltedor.service.SocketService
import com.teltedor.ui.activity.MainActivity
import com.teltedor.ui.dialog.BottomAlertDialog
import com.teltedor.ui.dialog.UnSubscribeDialog
import com.teltedor.utils.CacheUtil
import com.teltedor.utils.Caches
import com.tencent.bugly.beta.Beta
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.stopService

class SettingsActivity : AppActivity<ActivitySettingsBinding, BaseViewModel>() {

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, "设置")
        setCacheSize()
        loadUpgradeInfo()
        binding.rlAbout.notFastClick {
            startActivity<AboutActivity>()
            overridePendingTransition(
                R.anim.slide_in_left,
                R.anim.slide_out_left
            )
        }
        binding.rlClearCache.notFastClick {
            // The dialog is shown first, and the value returned by show receives the positive
            // handler, so ClearCacheAction runs only on confirmation.
            BottomAlertDialog.Builder()
                .setTitle("清理缓存")
                .setMessage("是否清空缓存?")
                .setPositiveButton("确定")
                .show(supportFragmentManager)
                .onPositive(ClearCacheAction(this))
        }
        binding.btnLogout.notFastClick {
            BottomAlertDialog.Builder()
                .setTitle("退出登录")
                .setMessage("是否退出当前登录账号?")
                .setPositiveButton("确定")
                .show(supportFragmentManager)
                .onPositive(LogoutAction(this))
        }
        // This handler is a shared listener object rather than a lambda bound to this activity.
        binding.rlVersionUpdate.notFastClick(VersionUpdateClickListener)
        binding.rlUnsubscribe.notFastClick {
            //点击弹出注销弹窗
            UnSubscribeDialog.newInstance()
                .onPositive {
                    // Both tokens are nulled before the stack is torn down, so the MainActivity
                    // started next finds no stored login.
                    Caches.accessToken = null
                    Caches.refreshToken = null
                    PassengerApp.instance.stopService<SocketService>()
                    ActivityStack.instance.finishAllActivity()
                    startActivity<MainActivity>()
                }
                .show(supportFragmentManager)
        }

    }

    fun setCacheSize() {
        // Any exception from CacheUtil becomes the failure message, so the label is always set to
        // some text.
        val cacheSize = try {
            CacheUtil.getTotalCacheSize(this)
        } catch (e: Exception) {
            "获取缓存信息失败"
        }
        binding.tvCacheSize.text = cacheSize
    }

    private fun loadUpgradeInfo() {
        val strategy = Beta.getUpgradeInfo()
        // A null result from Beta.getUpgradeInfo means no upgrade, and the label shows versionName
        // and versionCode joined by a dot. For example, 2.1 and 15 show 当前为最新版本 V2.1.15. Otherwise
        // it prompts the user to update.
        if (strategy == null) {
            val info = packageManager.getPackageInfo(packageName, 0)
            binding.tvVersion.text =
                String.format("当前为最新版本 V%s", info.versionName + "." + info.versionCode)
        } else {
            binding.tvVersion.text = "有新版本可用,点击更新"
        }
    }


}
