/*
 * Signs in through the login screens against the test server. The paths are an SMS code for a
 * known phone, registering a new phone with a password, a password login, and a forgotten-password
 * reset; input checks and an expired token are tested too. Helpers reach the fragment shown in the
 * nav host and cast its binding to the expected type. A login counts as done once the screen
 * finishes, the cached user's phone matches, and the server sees a socket connection for that
 * user.
 */
package com.teltedor.ui.login

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.common.base.fragment.BaseVBFragment
import com.teltedor.databinding.FragmentLoginBinding
import com.teltedor.databinding.FragmentPasswordBinding
import com.teltedor.databinding.FragmentVerifyBinding
import com.teltedor.ui.activity.MainActivity
import com.teltedor.utils.Caches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class LoginTest : AppTest() {
    /**
     * The visible page is the nav host's primary child; the cast fails if that page is not a
     * BaseVBFragment.
     */
    private fun AppCompatActivity.page() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.primaryNavigationFragment as BaseVBFragment<*>

    /**
     * B is reified, so the cast fails at once if the page's binding is of another type.
     */
    private inline fun <reified B> AppCompatActivity.ui() = page().binding as B

    /** Opens the screen this one asked for, checking it is an A. */
    private inline fun <reified A : Activity> Activity.next(): A {
        // The screen must have started one; the !! throws otherwise.
        val intent = nextStarted()!!
        assertEquals(A::class.java.name, intent.component!!.className)
        // The next screen is built and set up by hand from that intent, then idle() runs.
        return Robolectric.buildActivity(A::class.java, intent).setup().get().also { idle() }
    }

    /** The login screen with the phone typed and the consent box ticked, "获取验证码" tapped. */
    private fun askCode(phone: String): LoginActivity {
        val login = launch<LoginActivity>()
        val b = login.ui<FragmentLoginBinding>()
        b.etPhone.setText(phone)
        // Without the consent box, the code button only gives a toast, as loginChecks shows.
        b.tvProtocol.isChecked = true
        press(b.btnCode)
        return login
    }

    private fun AppCompatActivity.enterCode(phone: String) {
        // The code is taken from the test server once it has one for this phone.
        until { server.smsCode(phone) != null }
        ui<FragmentVerifyBinding>().verifyCode.setText(server.smsCode(phone))
    }

    private fun AppCompatActivity.password(p: String) = ui<FragmentPasswordBinding>().run {
        etPassword.setText(p)
        press(btnLogin)
    }

    private fun loggedIn(a: Activity, phone: String) {
        until { a.isFinishing }
        // Caches.userInfo must hold the same phone as was typed.
        assertEquals(phone, Caches.userInfo!!.phone)
        until { server.socket.connections(Caches.userId!!) > 0 }
    }

    @Test
    fun codeLogin() {
        agreed()
        val phone = nextPhone()
        // signIn registers the phone first, so asking for a code leads to the verify screen; in
        // register the phone is new and RegisterActivity opens instead.
        server.app.auth.signIn(phone)
        val verify = askCode(phone).next<LoginVerifyCodeActivity>()
        verify.enterCode(phone)
        loggedIn(verify, phone)
    }

    @Test
    fun register() {
        agreed()
        val phone = nextPhone()
        val reg = askCode(phone).next<RegisterActivity>()
        reg.enterCode(phone)
        // After the code, the same screen moves on to the password page.
        until { reg.page() is PasswordFragment }
        assertEquals("设置登录密码", reg.ui<FragmentPasswordBinding>().tvTitle.text.toString())
        reg.password("abc12345")
        loggedIn(reg, phone)
        assertEquals("abc12345", server.app.auth.users[phone]!!.password)
    }

    @Test
    fun passwordLogin() {
        agreed()
        val phone = nextPhone()
        server.app.auth.signIn(phone, "abc12345")
        // Opened straight on the verify screen with send_type 1, skipping the code request.
        val v = launch<LoginVerifyCodeActivity>("phone" to phone, "send_type" to 1)
        press(v.binding.tvPasswordLogin)
        assertEquals("请输入登录密码", v.ui<FragmentPasswordBinding>().tvTitle.text.toString())
        v.password("abc12345")
        loggedIn(v, phone)
    }

    @Test
    fun forgottenPassword() {
        agreed()
        val phone = nextPhone()
        server.app.auth.signIn(phone, "abc12345")
        val v = launch<LoginVerifyCodeActivity>("phone" to phone, "send_type" to 1)
        press(v.binding.tvPasswordLogin)
        press(v.ui<FragmentPasswordBinding>().tvForgetPassword)
        until { v.page() is VerifyFragment }
        v.enterCode(phone)
        until { v.page() is PasswordFragment }
        assertEquals("设置登录密码", v.ui<FragmentPasswordBinding>().tvTitle.text.toString())
        v.password("xyz98765")
        until { v.isFinishing }
        // A reset sends the user back to the login screen instead of signing in.
        assertEquals(LoginActivity::class.java.name, v.nextStarted()!!.component!!.className)
        assertEquals("xyz98765", server.app.auth.users[phone]!!.password)
    }

    @Test
    fun loginChecks() {
        agreed()
        val phone = nextPhone()
        server.app.auth.signIn(phone, "abc12345")
        val b = launch<LoginActivity>().ui<FragmentLoginBinding>()
        // Ten digits keep the code button disabled.
        b.etPhone.setText("1234567890")
        assertFalse(b.btnCode.isEnabled)
        b.etPhone.setText(phone)
        press(b.btnCode)
        assertEquals("请阅读并勾选隐私政策", toast())

        val v = launch<LoginVerifyCodeActivity>("phone" to phone, "send_type" to 1)
        press(v.binding.tvPasswordLogin)
        val p = v.ui<FragmentPasswordBinding>()
        // Seven characters keep the login button off. The eight-character wrong password that
        // follows reaches the server and gets the 密码错误 toast.
        p.etPassword.setText("abc1234")
        assertFalse(p.btnLogin.isEnabled)
        v.password("abc12346")
        until { toast() == "密码错误" }
        assertTrue(Caches.accessToken.isNullOrEmpty())
    }

    @Test
    fun expiredTokenLogsOut() {
        // A zero lifetime makes the token from signedIn already expired. finally puts back two
        // hours (7,200,000 ms) even if sign-in throws, so later tests get normal tokens.
        server.app.auth.accessTtlMs = 0
        try {
            signedIn()
        } finally {
            server.app.auth.accessTtlMs = 2 * 3600_000L
        }
        val main = launch<MainActivity>()
        until { toast() == "登录过期，请重新登录" }
        until { Caches.accessToken == null }
        // Drains every started intent until none is left, since LoginActivity need not be the
        // first one.
        assertTrue(generateSequence { main.nextStarted() }.any { it.component?.className == LoginActivity::class.java.name })
    }
}
