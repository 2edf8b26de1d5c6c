/*
 * Hosts the login navigation graph and closes itself whenever needRefreshData finds a cached
 * access token, so code login or registration leaves no login screen behind.
 */
package com.teltedor.ui.login

import android.os.Bundle
import com.teltedor.base.AppActivity
import com.teltedor.databinding.ActivityLoginBinding
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.LoginViewModel

/**
 * 登录：activity_login 的 NavHostFragment 载入 nav_login (LoginFragment)
 */
class LoginActivity : AppActivity<ActivityLoginBinding, LoginViewModel>() {

    override fun initialize(savedInstanceState: Bundle?) {
    }

    override fun needRefreshData() {
        // 验证码登录或注册完成后回到这里时已有令牌，登录页随之关闭
        if (!Caches.accessToken.isNullOrEmpty()) finish()
    }
}
