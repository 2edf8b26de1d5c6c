/*
 * Drives sign-in: it checks a phone number, sends and validates SMS codes, logs in, registers,
 * resets the password and loads the profile, each through request into a LiveData the screen
 * observes. sendVerifyCode and validateCode build a fresh LiveData per call; the other methods
 * post into shared lazy holders. A validateCode answer with content caches the tokens, user id and
 * phone in Caches and then calls userInfo, so its result also arrives in userInfo. A 60-second
 * resend countdown lives here and is cancelled with the ViewModel.
 */
package com.teltedor.viewmodel

import android.os.CountDownTimer
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.common.base.viewmodel.request
import com.teltedor.common.network.state.ResultState
import com.teltedor.model.LoginInfo
import com.teltedor.model.UserInfo
import com.teltedor.model.params.LoginParams
import com.teltedor.network.APP_SERVICE
import com.teltedor.network.AUTH_SERVICE
import com.teltedor.utils.Caches

class LoginViewModel : BaseViewModel() {

    /**
     * 手机号状态: 1 已注册 2 未注册 4 已注册(动态密码登录)
     */
    fun authUser(phone: String) {
        request({ AUTH_SERVICE.authUser(phone) }, authUserState)
    }

    val authUserState by lazy { MutableLiveData<ResultState<Int>>() }

    /**
     * 发送验证码: 1 登录 2 忘记密码
     */
    fun sendVerifyCode(type: Int?, phone: String?): LiveData<ResultState<Any?>> =
        MutableLiveData<ResultState<Any?>>().also { request({ AUTH_SERVICE.sendVerifyCode(type, phone) }, it) }

    /**
     * 校验验证码; a code login (tokens in the answer) is then finished like a password login,
     * through userInfo
     */
    fun validateCode(type: Int?, phone: String?, code: String): LiveData<ResultState<LoginInfo?>> =
        MutableLiveData<ResultState<LoginInfo?>>().also { state ->
            request({ AUTH_SERVICE.validateCode(type, phone, code) }, { info ->
                state.value = ResultState.Success(info)
                // Success is published first, even when the answer is null; only a non-null answer
                // is cached and followed by the profile request.
                if (info != null) {
                    Caches.accessToken = info.accessToken
                    Caches.refreshToken = info.refreshToken
                    Caches.userId = info.userId
                    // The phone stored is the one passed in, not a value from the answer.
                    Caches.userPhone = phone
                    userInfo()
                }
            }, { state.value = ResultState.Error(it) })
        }

    private var countDownTimer: CountDownTimer? = null

    /**
     * 重新发送倒计时 60s
     */
    fun startCountDown(onFinish: () -> Unit, onTick: (Long) -> Unit) {
        // Cancelling the previous timer first keeps a single countdown running, so repeated calls
        // do not produce overlapping ticks.
        countDownTimer?.cancel()
        // 60 000 ms in steps of 1 000 ms: onTick gets the remaining milliseconds about once a
        // second, then onFinish runs once.
        countDownTimer = object : CountDownTimer(60_000, 1_000) {
            override fun onTick(millisUntilFinished: Long) = onTick(millisUntilFinished)
            override fun onFinish() = onFinish()
        }.start()
    }

    override fun onCleared() {
        // Stops the timer so its callbacks, which hold the screen's lambdas, do not fire after the
        // ViewModel is gone.
        countDownTimer?.cancel()
    }

    fun userLogin(body: LoginParams) {
        request({ AUTH_SERVICE.userLogin(body) }, userLoginInfo)
    }

    val userLoginInfo by lazy { MutableLiveData<ResultState<LoginInfo>>() }

    fun userRegister(body: LoginParams) {
        request({ AUTH_SERVICE.userRegister(body) }, userRegisterInfo)
    }

    val userRegisterInfo by lazy { MutableLiveData<ResultState<LoginInfo>>() }

    /**
     * 重置密码
     */
    fun userForgetPassword(body: LoginParams) {
        request({ AUTH_SERVICE.userForgetPassword(body) }, userForgetPasswordInfo)
    }

    val userForgetPasswordInfo by lazy { MutableLiveData<ResultState<Any?>>() }

    /**
     * 用户资料 (登录后)
     */
    fun userInfo() {
        request({ APP_SERVICE.userInfo() }, userInfo)
    }

    /**
     * Filled both by a direct userInfo() call and after a validateCode answer that carries login
     * info.
     */
    val userInfo by lazy { MutableLiveData<ResultState<UserInfo>>() }
}
