package com.teltedor.ui.express

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.services.core.LatLonPoint
import com.teltedor.AppTest
import com.teltedor.model.domain.PoiInfo
import com.teltedor.ui.activity.MainActivity
import com.teltedor.ui.main.TravelFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/* Steps shared by the express, intercity and charter tests. */

val guomao = PoiInfo(city = "北京市", title = "国贸", adCode = "110105", cityCode = "010", latLonPoint = LatLonPoint(39.909, 116.461))

/** The home screen of a signed-in user, located (the user taps the location card); the tab titled [tab] chosen. */
inline fun <reified F : Fragment> AppTest.homeTab(tab: String): Pair<MainActivity, F> {
    signedIn()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val main = launch<MainActivity>()
    press((main.supportFragmentManager.fragments.first() as TravelFragment).binding.homeClick)
    until { main.window.decorView.withText(tab) != null }
    press(main.window.decorView.withText(tab)!!)
    return main to main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<F>().single()
}

/** The search screen the app opened answers with the place, as J9's screen does. */
fun AppTest.answer(from: Activity, poi: PoiInfo) {
    shadowOf(from).receiveResult(from.nextStarted()!!, Activity.RESULT_OK, Intent().putExtra("poiInfo", poi))
    idle()
}

/** Opens the screen the app asked for, as the system would, and lets its first delayed load run. */
@Suppress("UNCHECKED_CAST")
fun <A : Activity> AppTest.open(from: Activity): A = from.nextStarted()!!.let {
    Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<A>, it).setup().get()
}.also { later() }

fun View.withText(text: String): View? = when {
    this is TextView && this.text.toString() == text && isShown -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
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

/** Taps row i of the list (or its child view id). */
fun AppTest.tapRow(rv: RecyclerView, i: Int, id: Int? = null) {
    rv.shown()
    val row = rv.findViewHolderForAdapterPosition(i)!!.itemView
    press(if (id == null) row else row.findViewById<View>(id)!!)
}

inline fun <reified F : Fragment> FragmentActivity.shown(): F? = supportFragmentManager.fragments.filterIsInstance<F>().lastOrNull()
inline fun <reified F : Fragment> Fragment.shown(): F? = childFragmentManager.fragments.filterIsInstance<F>().lastOrNull()

private val lastClick = Class.forName("com.teltedor.common.ext.CommonExKt").getDeclaredField("lastClickTime").apply { isAccessible = true }

/** A user's tap, a pause after the last: the app's repeat-tap guard (static, so it outlives the app's clock) lets it through. */
fun AppTest.press(v: View) {
    lastClick.setLong(null, 0)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    tap(v)
}

/** Lets ms pass on the app's clock (its delayed steps), then waits for the answers. */
fun AppTest.later(ms: Long = 600) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    idle()
}
