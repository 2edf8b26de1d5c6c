package com.teltedor

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.chinaums.pppay.unify.UnifyPayPlugin
import com.teltedor.app.PassengerApp
import com.teltedor.utils.Caches
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.server.Servers
import java.time.Duration
import java.util.WeakHashMap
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

    /** Lets ms pass on the app's clock (its delayed steps), then waits for the answers. */
    fun later(ms: Long = 600) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        idle()
    }

    /** A user's tap, a pause after the last: the app drops taps within 500 ms of its last (a static time that outlives the test's clock). */
    fun press(v: View) {
        lastClick.setLong(null, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        tap(v)
    }

    /** Taps row i of a list, or the child view id of that row. */
    fun pressRow(rv: RecyclerView, i: Int, id: Int? = null) {
        rv.shown()
        val row = rv.findViewHolderForAdapterPosition(i)!!.itemView
        press(if (id == null) row else row.findViewById(id))
    }

    /** Every text shown under the view. */
    fun View.texts(): String = when {
        visibility != View.VISIBLE -> ""
        this is TextView -> "$text|"
        this is ViewGroup -> (0 until childCount).joinToString("") { getChildAt(it).texts() }
        else -> ""
    }

    /** The list laid out as on screen, and its texts. */
    fun RecyclerView.shown(): String {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
        return texts()
    }

    /** The shown view under this one whose text is [text]. */
    fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text && isShown -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    inline fun <reified F : Fragment> FragmentActivity.shown(): F? = supportFragmentManager.fragments.filterIsInstance<F>().lastOrNull()

    /** Opens the screen the app asked for, as the system would, and lets its first delayed load run. */
    @Suppress("UNCHECKED_CAST")
    fun <A : Activity> follow(from: Activity): A {
        val i: Intent = from.nextStarted() ?: error("no screen started")
        val c = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<A>, i).setup()
        return c.get().also { screens[it] = c; later() }
    }

    /** The user comes back to a screen opened with follow. */
    fun backTo(a: Activity) {
        screens[a]!!.pause().resume()
        idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** The next screen the app asked to open, or null. */
    fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

    companion object {
        private val phones = AtomicInteger(0)
        private val screens = WeakHashMap<Activity, ActivityController<*>>()
        private val lastClick = Class.forName("com.teltedor.common.ext.CommonExKt").getDeclaredField("lastClickTime").apply { isAccessible = true }
        fun nextPhone() = "1390000%04d".format(phones.incrementAndGet())
    }
}
