package com.teltedor

import android.app.Activity
import android.content.Intent
import android.view.View
import com.chinaums.pppay.unify.UnifyPayPlugin
import com.teltedor.app.PassengerApp
import com.teltedor.utils.Caches
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.server.Servers
import java.util.concurrent.atomic.AtomicInteger

/**
 * Base of the app's tests: the server replacements run on this machine (started once, before the app first
 * reads its settings); each test gets a fresh app. Helpers play the user: launch a screen, tap, wait.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    val server = Servers.start()
    val app: PassengerApp get() = RuntimeEnvironment.getApplication() as PassengerApp

    @Before
    fun unpaid() {
        UnifyPayPlugin.testPaid = false
        // a fresh process: no screens or socket of earlier tests
        com.teltedor.common.utils.ActivityStack.getInstance().activityStack.clear()
        com.teltedor.socket.netty.SocketClient.instance.disconnect()
    }

    /** The user has accepted the agreement (the deferred setup has run). */
    fun agreed() {
        Caches.agreementGranted = true
        app.delayInit()
    }

    /** A signed-in user with a phone of its own; returns the phone. */
    fun signedIn(phone: String = nextPhone()): String {
        agreed()
        val t = server.app.auth.signIn(phone)
        Caches.accessToken = t.accessToken
        Caches.refreshToken = t.refreshToken
        Caches.userId = t.userId
        Caches.userPhone = phone
        return phone
    }

    inline fun <reified A : Activity> launch(vararg extras: Pair<String, Any?>): A {
        val intent = org.jetbrains.anko.internals.AnkoInternals.createIntent(app, A::class.java, extras)
        return Robolectric.buildActivity(A::class.java, intent).setup().get().also { idle() }
    }

    /** Runs the main looper and the app's services until cond holds (or ms pass). */
    fun idle(ms: Long = 300, cond: () -> Boolean = { false }) = Servers.waitFor(ms, cond)

    fun until(ms: Long = 5000, cond: () -> Boolean) = check(Servers.waitFor(ms, cond)) { "condition not met in $ms ms" }

    fun tap(v: View) {
        check(v.performClick()) { "no click listener on $v" }
        idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** The next screen the app asked to open, or null. */
    fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

    companion object {
        private val phones = AtomicInteger(0)
        fun nextPhone() = "1390000%04d".format(phones.incrementAndGet())
    }
}
