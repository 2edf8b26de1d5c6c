package com.teltedor.ui.activity

import android.Manifest
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.quabenix.map.toLatLng
import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.ui.dialog.ActiveCouponsDialog
import com.teltedor.ui.dialog.AdvertDialog
import com.teltedor.ui.main.MainExpressFragment
import com.teltedor.ui.main.MainIntercityFragment
import com.teltedor.ui.main.TravelFragment
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.MapViewModel
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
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
        mapViewModel.startPoi.observeForever { picks++ }
        main.travel.mapView.drag(-40f) // a few metres off: the pickup snaps back to 天安门 and stays
        later(3000)
        assertTrue(picks < 10 && main.pickup == "天安门")
        val before = map.cameraPosition.target
        main.travel.mapView.drag(-1000f)
        val start = { mapViewModel.startPoint!! }
        until { start().latLonPoint!!.toLatLng() == map.cameraPosition.target }
        assertTrue(map.cameraPosition.target.latitude < before.latitude - 0.003)
        assertEquals(start().title, main.pickup)
    }

    @Test
    fun cityMenuGivesTabs() {
        agreed()
        val main = home()
        val tabs = main.travel.binding.bottomSheet.tabLayout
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
    fun couponThenAdvertPopups() {
        signedIn()
        val main = home()
        later(1500)
        until { main.supportFragmentManager.fragments.any { it is ActiveCouponsDialog } }
        val coupons = main.supportFragmentManager.fragments.filterIsInstance<ActiveCouponsDialog>().single()
        assertTrue(coupons.dialog!!.window!!.decorView.texts().contains("新人快车券|"))
        press(coupons.binding.btnClose)
        until { main.supportFragmentManager.fragments.any { it is AdvertDialog } }
        val advert = main.supportFragmentManager.fragments.filterIsInstance<AdvertDialog>().single()
        val pager = advert.binding.banner.viewPager2.getChildAt(0) as RecyclerView
        press(pager.getChildAt(0))
        assertTrue(main.nextStarted()!!.getStringExtra("url")!!.endsWith("/xnkp-other/advert/1.html"))
        assertTrue(server.app.home.couponsOf(server.app.auth.users[Caches.userPhone]!!).all { it.shown })
    }
}
