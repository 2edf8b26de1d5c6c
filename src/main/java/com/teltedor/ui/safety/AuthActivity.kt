/*
 * Real-name verification screen with two modes, chosen by the "type" intent extra. With type 1,
 * the user enters a name and an ID number, which are checked locally and sent through the view
 * model. Any other value shows the cached name and number read-only, with the submit button
 * hidden. The reply arrives on the view model's updateUserInfo LiveData, which closes the screen
 * on success or shows the error message.
 */
package com.teltedor.ui.safety

import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.ext.textHideProgress
import com.teltedor.common.ext.textShowProgress
import com.teltedor.common.widget.progress.bindProgressButton
import com.teltedor.databinding.ActivityAuthBinding
import com.teltedor.ext.initToolbar
import com.teltedor.model.params.UpdateUserParams
import com.teltedor.utils.Caches
import com.teltedor.utils.StringReplaceUtil
import com.teltedor.viewmodel.SafetyViewModel

class AuthActivity : AppActivity<ActivityAuthBinding, SafetyViewModel>() {

    private val type by lazy {
        // The value is nullable because intent is read with a safe call. A missing extra gives 1,
        // but a null intent gives null, which falls into the read-only branch.
        intent?.getIntExtra("type", 1)
    }

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, "实名认证")
        if (type != 1) {
            binding.btnSubmit.visibility = View.GONE
            binding.etName.isEnabled = false
            binding.etNo.isEnabled = false
            binding.etName.setText(Caches.userInfo?.realName)
            val cardNum = Caches.userInfo?.cardNum
            if (cardNum.isNotNullAndEmpty()) {
                // Only an 18-character number goes through the star-masking helper; a number of
                // any other length is shown exactly as cached.
                binding.etNo.setText(
                    if (cardNum?.length == 18) StringReplaceUtil.idCardReplaceWithStar(
                        Caches.userInfo?.cardNum
                    ) else Caches.userInfo?.cardNum
                )
            }
        }
        bindProgressButton(binding.btnSubmit)
        binding.btnSubmit.notFastClick {
            val name = binding.etName.text.toString()
            val no = binding.etNo.text.toString()
            if (name.isEmpty()) {
                Toast.makeText(this@AuthActivity, "请输入姓名", Toast.LENGTH_SHORT).show()
                return@notFastClick
            }
            if (no.isEmpty()) {
                Toast.makeText(this@AuthActivity, "请输入身份证号", Toast.LENGTH_SHORT).show()
                return@notFastClick
            }
            // Only the length is checked here. For example, a 17-character entry is rejected, but
            // any 18 characters pass on to updateUserInfo.
            if (no.length != 18) {
                Toast.makeText(this@AuthActivity, "请输入正确身份证号", Toast.LENGTH_SHORT).show()
                return@notFastClick
            }
            // The progress state starts only after every check passes, and observerData clears it
            // when a reply arrives.
            binding.btnSubmit.textShowProgress()
            val params = UpdateUserParams()
            params.userId = Caches.userId
            params.realName = name
            params.cardNum = no
            viewModel.updateUserInfo(params)
        }
    }

    override fun observerData() {
        viewModel.updateUserInfo.observe(this) {
            parseState(it, {
                finish()
            }, { msg ->
                Toast.makeText(this@AuthActivity, msg.toString(), Toast.LENGTH_SHORT).show()
            })
            // This runs after both success and failure, so the button leaves its progress state
            // whatever the reply.
            binding.btnSubmit.textHideProgress()
        }
    }

}
