/*
 * Tests publishing a hitch trip two ways: from the home screen's hitch tab, and from a saved
 * route. On the tab, start and end are chosen through the address search screen. Each answer is
 * handed back by hand once the asking intent appears, and the next screen is built from the intent
 * the app starts. The first test checks refusals for a missing time and an unserved start city,
 * then the remark, passenger count and the order the server stores. The second saves, reuses and
 * deletes a route.
 */
package com.teltedor.ui.hitch

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.core.view.isVisible
import com.amap.api.services.core.LatLonPoint
import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.model.domain.PoiInfo
import com.teltedor.ui.activity.MainActivity
import com.teltedor.ui.activity.SearchAddressActivity
import com.teltedor.ui.dialog.HitchPeopleNumberDialog
import com.teltedor.ui.dialog.HitchRemarkDialog
import com.teltedor.ui.dialog.TimePickerDialog
import com.teltedor.ui.main.MainHitchFragment
import com.teltedor.utils.Caches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HitchPlaceOrderTest : AppTest() {
    @Test
    fun publishFromTheHitchTab() {
        signedIn()
        // Location is granted so the tab fills its start from the device position before any
        // choice is made.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val main = launch<MainActivity>()
        until { main.window.decorView.withText("顺风车") != null }
        press(main.window.decorView.withText("顺风车")!!)
        // The hitch tab is a child fragment of a fragment on the main screen; single() fails
        // unless there is exactly one.
        val tab = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<MainHitchFragment>().single()
        until { tab.binding.tvStart.text.isNotEmpty() }
        assertFalse(tab.binding.tvOperation.isVisible)
        // Waits for the search screen's intent, then answers it with RESULT_OK and the chosen
        // point under "poiInfo".
        val pick = { poi: PoiInfo -> shadowOf(main).receiveResult(asked<SearchAddressActivity>(main), Activity.RESULT_OK, Intent().putExtra("poiInfo", poi)) }
        press(tab.binding.btnStart)
        // A start in a city without service shows the operation notice and blocks choosing an end.
        pick(PoiInfo(city = "广州市", title = "广州塔", adCode = "440105", latLonPoint = LatLonPoint(23.1066, 113.3245)))
        until { tab.binding.tvOperation.isVisible }
        press(tab.binding.btnEnd)
        assertEquals("当前城市暂未开通服务", toast())
        press(tab.binding.btnStart)
        // A served start hides the notice again.
        pick(PoiInfo(city = "北京市", title = "国贸", adCode = "110105", latLonPoint = LatLonPoint(39.909, 116.461)))
        until { !tab.binding.tvOperation.isVisible }
        press(tab.binding.btnEnd)
        pick(PoiInfo(city = "天津市", title = "天津站", adCode = "120101", latLonPoint = LatLonPoint(39.136205, 117.210888)))
        // Choosing the end makes the tab start the place-order screen.
        val place = next<HitchPlaceOrderActivity>(main)
        // "0.00" is shown until the quote arrives.
        until { place.binding.tvPrice.text != "0.00" }
        press(place.binding.btnNext)
        assertEquals("请选择时间", toast())
        // The dialog is confirmed twice. shown is looked up before each press, so the second press
        // goes to whichever dialog is then on screen.
        repeat(2) { press(place.shown<TimePickerDialog>()!!.btnConfirm) }
        assertTrue(place.binding.tvTime.text.isNotEmpty())
        press(place.binding.btnRemarks)
        val remark = place.shown<HitchRemarkDialog>()!!
        press(remark.binding.rvRemark.getChildAt(0))
        press(remark.binding.btnConfirm)
        assertEquals("已备注", place.binding.tvRemarks.text.toString())
        val carpool = place.binding.tvPrice.text
        press(place.binding.btnPeople)
        val people = place.shown<HitchPeopleNumberDialog>()!!
        // Five presses from the starting count reach the six people named below.
        repeat(5) { press(people.binding.btnAdd) }
        press(people.binding.btnPay) // 6 people: a whole car (包车), quoted again
        // Both the car type text and the price must change before the order is sent.
        until { place.binding.tvCar.text == "包车" && place.binding.tvPrice.text != carpool }
        press(place.binding.btnNext)
        until { place.isFinishing }
        // single() also checks that only one order was stored for this user.
        val o = server.app.orders.all.values.single { it.userId == Caches.userId }.info
        assertEquals("天津站" to "有行李", o.endLocation to o.remark)
        // The stored fee equals the price on screen when the order was sent, and the order type is
        // 2.
        assertEquals(place.binding.tvPrice.text.toString() to 2, o.totalFee to o.orderType)
        assertEquals(place.params.endPretime, o.endPretime)
    }

    @Test
    fun savedRoutesListUseDelete() {
        signedIn()
        // publish() leaves an open trip for this user, and the wait screen on it offers to save
        // the route.
        val wait = launch<HitchWaitAnswerActivity>("orderId" to publish())
        until { wait.binding.tvStart.text.isNotEmpty() }
        press(wait.binding.btnCollect)
        val routes = launch<RouteCollectActivity>()
        // The saved route is read back as exactly one row.
        until { routes.routeAdapter!!.data.size == 1 }
        pressRow(routes.binding.rvRoute, 0, R.id.cl_item)
        // Pressing the row asks for the place-order screen, with the route's start and end as
        // extras.
        val use = asked<HitchPlaceOrderActivity>(routes)
        assertEquals("国贸" to "天津站", use.getParcelableExtra<PoiInfo>("start")!!.title to use.getParcelableExtra<PoiInfo>("end")!!.title)
        val place = Robolectric.buildActivity(HitchPlaceOrderActivity::class.java, use).setup().get()
        press(place.binding.tvTime)
        repeat(2) { press(place.shown<TimePickerDialog>()!!.btnConfirm) }
        press(place.binding.btnNext)
        // The test expects the new order to be refused with this toast, because the trip made by
        // publish() is still open.
        until { toast() == "您有未完成的顺风车订单" }
        // The route row remains and can then be deleted from the list.
        pressRow(routes.binding.rvRoute, 0, R.id.iv_del)
        until { routes.routeAdapter!!.data.isEmpty() }
    }
}
