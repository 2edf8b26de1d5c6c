/*
 * Covers the home screen. The tests check location becoming the pickup, map drags, the city's
 * tabs, the empty-city retry and the taxi-only case. They also check re-asking for location, the
 * hitch invite popup, and the coupon then advert dialogs. The home helper grants both location
 * permissions before launch and waits a second for the sheet. The travel and pickup properties
 * reach into TravelFragment and its express child to read the pickup text. Tests that replace the
 * appMenu handler restore it in finally, and the invite test cancels its order, because server
 * state is shared with later tests.
 */
package com.teltedor.ui.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.quabenix.map.toLatLng
import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.model.AppMenuInfo
import com.teltedor.model.OrderCancel
import com.teltedor.network.APP_SERVICE
import com.teltedor.ui.dialog.ActiveCouponsDialog
import com.teltedor.ui.dialog.AdvertDialog
import com.teltedor.ui.dialog.HitchInviteDialog
import com.teltedor.ui.hitch.online
import com.teltedor.ui.hitch.publish
import com.teltedor.ui.hitch.tripDriver
import com.teltedor.ui.main.MainExpressFragment
import com.teltedor.ui.main.MainIntercityFragment
import com.teltedor.ui.main.TravelFragment
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.MapViewModel
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    private fun home(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        return launch<MainActivity>().also { later(1000) } // the sheet slides up
    }

    private val MainActivity.travel get() = supportFragmentManager.findFragmentById(R.id.fragment) as TravelFragment
    private val MainActivity.pickup
        get() = (travel.childFragmentManager.fragments.firstOrNull { it is MainExpressFragment } as MainExpressFragment?)?.binding?.tvStart?.text?.toString()

    private fun View.drag(dy: Float) {
        // All four events share one timestamp and x of 300. y starts at 400 and moves by half,
        // then by the full dy. For example, dy -40 sends 400, 380, 360 and 360.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dy / 2, MotionEvent.ACTION_MOVE to dy, MotionEvent.ACTION_UP to dy)
            .forEach { (a, y) -> dispatchTouchEvent(MotionEvent.obtain(t, t, a, 300f, 400f + y, 0)) }
    }

    @Test
    fun locationBecomesPickupAndDragMovesIt() {
        agreed()
        val main = home()
        until { main.pickup == "天安门" }
        val map = main.travel.mapView.map
        until { map.mapScreenMarkers.any { !it.isClickable } } // the cars around the pickup
        assertEquals("城市", main.travel.binding.btnCity.text)
        val mapViewModel = ViewModelProvider(main)[MapViewModel::class.java]
        var picks = 0
        // Counts startPoi emissions so the small drag can be shown not to keep re-picking.
        mapViewModel.startPoi.observeForever { picks++ }
        main.travel.mapView.drag(-40f) // a few metres off: the pickup snaps back to 天安门 and stays
        later(3000)
        // Fewer than 10 emissions within three seconds bounds any back-and-forth after the pickup
        // snaps back.
        assertTrue(picks < 10 && main.pickup == "天安门")
        val before = map.cameraPosition.target
        main.travel.mapView.drag(-1000f)
        val start = { mapViewModel.startPoint!! }
        // After the long drag, the view model's start point ends up equal to the camera target.
        until { start().latLonPoint!!.toLatLng() == map.cameraPosition.target }
        // The -1000 drag moves the target more than 0.003 degrees of latitude south.
        assertTrue(map.cameraPosition.target.latitude < before.latitude - 0.003)
        assertEquals(start().title, main.pickup)
    }

    @Test
    fun cityMenuGivesTabs() {
        agreed()
        val main = home()
        val tabs = main.travel.binding.bottomSheet.tabLayout
        // texts() ends every title with '|', so five tabs read as this string including the last
        // separator.
        until { tabs.texts() == "快车|接送机|顺风车|城际|包车|" }
        press(tabs.withText("城际")!!)
        assertTrue(main.travel.childFragmentManager.fragments.single { it.isVisible } is MainIntercityFragment)
    }

    @Test
    fun emptyMenuShowsRetry() {
        agreed()
        MMKV.defaultMMKV().encode("lastAdCode", "510100") // last seen in 成都, where no business is open
        MMKV.defaultMMKV().encode("isFirstLoc", false)
        val main = home()
        until { main.binding.rlEmpty.isShown }
        assertTrue(main.binding.rlEmpty.texts().contains("当前城市暂未开通服务"))
        press(main.binding.btnClick1) // located in 北京 meanwhile
        until { !main.binding.rlEmpty.isShown && main.travel.binding.bottomSheet.tabLayout.texts().isNotEmpty() }
    }

    @Test
    fun taxiOnlyCityShowsHomeWithoutTabs() {
        agreed()
        // A menu holding only business 3 gives a home screen with no tabs, so the tab texts are
        // empty.
        server.app.on("appMenu") { listOf(AppMenuInfo("3", "出租车")) }
        try {
            assertEquals("", home().travel.binding.bottomSheet.tabLayout.texts())
        } finally {
            val names = mapOf("1" to "顺风车", "2" to "城际", "3" to "出租车", "4" to "快车", "5" to "包车")
            // The restored handler maps each business code of the city to its name through names.
            // A city the home data does not know gives an empty menu.
            server.app.on("appMenu") { server.app.home.city(s("adCode"))?.businesses.orEmpty().map { AppMenuInfo(it, names[it]) } }
        }
    }

    @Test
    fun locationAskedAgainAfterTheExplanationLocates() {
        agreed()
        Caches.isHomeShow = "1" // the explanation was shown at an earlier launch
        val main = launch<MainActivity>()
        val first = shadowOf(main).lastRequestedPermission!!
        // Denies both requested permissions, one result per permission.
        main.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        press(main.travel.binding.homeClick) // 开启定位
        val again = shadowOf(main).lastRequestedPermission
        // assertNotSame shows that the tap made a new permission request rather than leaving the
        // first one in place.
        assertNotSame(first, again)
        shadowOf(app).grantPermissions(*again.requestedPermissions)
        // IntArray(2) is all zeros, which equals PERMISSION_GRANTED for both permissions.
        main.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, IntArray(2))
        until { main.pickup == "天安门" }
    }

    @Test
    fun oneInvitePopupAfterTheHomeScreenIsStartedAgain() {
        signedIn()
        val id = publish()
        // Sends an invite for the given trip, waits for the dialog, and returns how many
        // HitchInviteDialog fragments the screen holds.
        val popups = { main: MainActivity, trip: String ->
            tripDriver(id, trip, "send")
            until { main.shown<HitchInviteDialog>() != null }
            later()
            main.supportFragmentManager.fragments.count { it is HitchInviteDialog }
        }
        // Built directly so it can be paused, stopped and destroyed below. online runs only after
        // this screen is set up.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        online()
        val once = popups(first.get(), "T2") // also counts the home screens earlier tests left open
        first.pause().stop().destroy()
        // The restarted home screen must show the same count, so the destroyed screen adds no
        // extra popup.
        assertEquals(once, popups(home(), "T3"))
        runBlocking { APP_SERVICE.hitchCancelOrder(OrderCancel(id)) } // no open order left to later tests
    }

    @Test
    fun couponThenAdvertPopups() {
        signedIn()
        val main = home()
        later(1500)
        until { main.supportFragmentManager.fragments.any { it is ActiveCouponsDialog } }
        val coupons = main.supportFragmentManager.fragments.filterIsInstance<ActiveCouponsDialog>().single()
        // texts() ends each text with '|', so the coupon name is matched together with its
        // separator.
        assertTrue(coupons.dialog!!.window!!.decorView.texts().contains("新人快车券|"))
        press(coupons.binding.btnClose)
        until { main.supportFragmentManager.fragments.any { it is AdvertDialog } }
        val advert = main.supportFragmentManager.fragments.filterIsInstance<AdvertDialog>().single()
        val pager = advert.binding.banner.viewPager2.getChildAt(0) as RecyclerView
        press(pager.getChildAt(0))
        // Tapping the first banner page starts a screen whose url extra ends with the advert page
        // path.
        assertTrue(main.nextStarted()!!.getStringExtra("url")!!.endsWith("/xnkp-other/advert/1.html"))
        // After the dialogs, every coupon of the signed-in user is marked shown on the server.
        assertTrue(server.app.home.couponsOf(server.app.auth.users[Caches.userPhone]!!).all { it.shown })
    }
}
