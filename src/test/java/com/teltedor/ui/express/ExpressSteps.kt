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

inline fun <reified F : Fragment> Fragment.shown(): F? = childFragmentManager.fragments.filterIsInstance<F>().lastOrNull()
