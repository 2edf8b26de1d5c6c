package com.teltedor.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.teltedor.AppTest
import com.teltedor.utils.Caches
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.WeakHashMap

/** Lets the app's short delays pass, as a user's pause between taps does. */
fun pause(ms: Long = 600) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** A tap after a pause: the app's 500 ms double-tap guard keeps its last tap time across tests (the test clock restarts). */
fun AppTest.press(v: View) {
    Class.forName("com.teltedor.common.ext.CommonExKt").getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0)
    pause()
    tap(v)
}

/** Taps the toolbar's menu entry. */
fun AppTest.pressMenu(t: Toolbar) {
    pause()
    t.menu.performIdentifierAction(t.menu.getItem(0).itemId, 0)
    idle()
}

/** Taps row i of a list, or the child view id of that row. */
fun AppTest.pressRow(rv: RecyclerView, i: Int, id: Int? = null) {
    pause(50)
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
    rv.layout(0, 0, 1080, rv.measuredHeight)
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

fun RecyclerView.shown(): String {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
    layout(0, 0, 1080, measuredHeight)
    return texts()
}

/** The dialog the screen shows last, and its view. */
fun FragmentActivity.dialog(): View = supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().let { it.view ?: it.dialog!!.window!!.decorView }

private val screens = WeakHashMap<Activity, ActivityController<*>>()

/** Opens the screen the app asked for, as the system would. */
@Suppress("UNCHECKED_CAST")
fun <A : Activity> AppTest.follow(from: Activity): A {
    val i: Intent = from.nextStarted() ?: error("no screen started")
    val c = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<A>, i).setup()
    return c.get().also { screens[it] = c; idle() }
}

/** The user comes back to a screen opened with follow. */
fun AppTest.backTo(a: Activity) {
    screens[a]!!.pause().resume()
    idle()
}

/** A signed-in user whose profile the app has loaded, as after a login. */
fun AppTest.loggedIn(): String = signedIn().also { Caches.userInfo = server.app.auth.users[it]!!.info }
