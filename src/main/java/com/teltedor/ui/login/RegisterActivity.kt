/*
 * Sends a type 2 verification code for the phone passed to open(), then lets the nav_register
 * graph carry the user from code entry to setting a password, using the same extras as graph
 * arguments.
 */
package com.teltedor.ui.login

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.navigation.fragment.NavHostFragment
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.databinding.ActivityRegisterBinding
import com.teltedor.viewmodel.LoginViewModel
import org.jetbrains.anko.startActivity

/**
 * 注册：发送验证码 (type 2)，nav_register 从 VerifyFragment 开始，校验后进入 PasswordFragment (pwd_type register)
 */
class RegisterActivity : AppActivity<ActivityRegisterBinding, LoginViewModel>() {

    override fun initialize(savedInstanceState: Bundle?) {
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.setGraph(R.xml.nav_register, intent.extras)
        // Only on first creation, so a recreated activity does not send a second code.
        if (savedInstanceState == null) {
            viewModel.sendVerifyCode(2, intent.getStringExtra("phone")).observe(this) {
                // Success needs no action; a failed send is only toasted.
                parseState(it, {}, { error ->
                    Toast.makeText(this, error.errorMsg, Toast.LENGTH_SHORT).show()
                })
            }
        }
    }

    companion object {
        fun open(activity: Activity, phone: String) {
            // send_type 2 here matches the code type sent in initialize.
            activity.startActivity<RegisterActivity>("phone" to phone, "send_type" to 2, "pwd_type" to "register")
            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }
}
