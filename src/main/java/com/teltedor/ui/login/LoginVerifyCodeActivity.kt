/*
 * Runs a code login, or its password fallback, inside a navigation graph started from the launch
 * extras, and completes the login when LoginViewModel publishes user info. open() puts phone and
 * send_type into the intent, and initialize hands those extras to the graph and wires the password
 * link. observerData then reacts to userInfo, but ignores it while the password page is showing.
 */
package com.teltedor.ui.login

import android.app.Activity
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.navigation.fragment.NavHostFragment
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.utils.ActivityStack
import com.teltedor.databinding.ActivityLoginVerifyCodeBinding
import com.teltedor.service.SocketService
import com.teltedor.ui.activity.MainActivity
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.LoginViewModel
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startService

/**
 * 验证码登录：nav_verify_code 从 VerifyFragment 开始 (参数 phone、send_type)
 */
class LoginVerifyCodeActivity : AppActivity<ActivityLoginVerifyCodeBinding, LoginViewModel>() {

    /**
     * Resolved on first use; the cast throws if the nav_host_fragment view is missing or is not a
     * NavHostFragment.
     */
    private val nav by lazy { (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController }

    override fun initialize(savedInstanceState: Bundle?) {
        // Passing intent.extras makes phone and send_type the arguments of the start destination.
        nav.setGraph(R.xml.nav_verify_code, intent.extras)
        // 密码登录 (PasswordFragment pwd_type "login"), offered on the code page only
        nav.addOnDestinationChangedListener { _, destination, args ->
            binding.tvPasswordLogin.isVisible = destination.id == R.id.verifyCodeFragment && args?.getString("pwd_type") == null
        }
        binding.tvPasswordLogin.notFastClick {
            // Leaving the code page makes the listener above hide this link again.
            nav.navigate(R.id.passwordFragment, bundleOf("phone" to intent.getStringExtra("phone"), "pwd_type" to "login"))
        }
    }

    override fun observerData() {
        // validateCode 已保存令牌并请求 userInfo，登录在这里结束，与 PasswordFragment 相同
        viewModel.userInfo.observe(this) {
            if (nav.currentDestination?.id == R.id.passwordFragment) return@observe // PasswordFragment ends a password login
            parseState(it, {
                Caches.userInfo = it
                Caches.showDialog = true
                // The socket service is started only after user info is cached.
                startService<SocketService>()
                // Measured before finish(), so it still counts this screen; a size of 1 is taken
                // to mean nothing lies below it, and MainActivity is then started.
                val single = ActivityStack.getInstance().activityStack.size == 1
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                if (single) {
                    startActivity<MainActivity>()
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                }
            })
        }
    }

    companion object {
        fun open(activity: Activity, phone: String, sendType: Int) {
            activity.startActivity<LoginVerifyCodeActivity>("phone" to phone, "send_type" to sendType)
            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }
}
