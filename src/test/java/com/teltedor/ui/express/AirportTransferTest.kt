/*
 * Books airport transfers from the home screen's transfer tab. The pickup test checks the
 * start-first toasts and picks a nearby airport in AirportActivity. It then shows that moving the
 * express tab's pickup out of service leaves the transfer tab usable. Finally it sets the
 * destination, confirms the time and submits a car type. The drop-off test switches to drop-off,
 * chooses an airport as destination and reads the ExpressFuturePrices handed to the next screen.
 */
package com.teltedor.ui.express

import com.teltedor.AppTest
import com.amap.api.services.core.LatLonPoint
import com.teltedor.R
import com.teltedor.model.domain.ExpressFuturePrices
import com.teltedor.model.domain.PoiInfo
import com.teltedor.ui.dialog.TimePickerDialog
import com.teltedor.ui.main.MainExpressFragment
import com.teltedor.ui.main.MainTransferFragment
import com.teltedor.utils.Caches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AirportTransferTest : AppTest() {
    @Test
    fun airportPickupFromTheTransferTab() {
        val (main, tab) = homeTab<MainTransferFragment>("接送机")
        press(tab.binding.btnEnd)
        // Without a start, both the destination button and the time field give the same toast.
        assertEquals("请选择起点", toast())
        press(tab.binding.layoutTime)
        assertEquals("请选择起点", toast())
        press(tab.binding.btnStart)
        val air = follow<AirportActivity>(main)
        until { (air.binding.rvList.adapter?.itemCount ?: 0) > 0 }
        // The nearby list shows the two Beijing airports. The search box then filters rvList by
        // name.
        assertEquals("北京首都国际机场|北京大兴国际机场|", air.binding.rvNearbyAirport.shown())
        air.binding.etExpressSearchCity.setText("浦东")
        assertTrue(air.binding.rvList.shown().let { it.contains("上海浦东国际机场") && !it.contains("北京") })
        pressRow(air.binding.rvNearbyAirport, 0)
        // The airport screen's own intent and result are fed back to the home screen as if it had
        // returned.
        shadowOf(main).receiveResult(air.intent, shadowOf(air).resultCode, shadowOf(air).resultIntent)
        until { tab.binding.tvStart.text.isNotEmpty() }
        assertFalse(tab.binding.tvOperation.isShown)
        // a pickup moved out of service on the 快车 tab: the chosen airport still serves
        press(main.window.decorView.withText("快车")!!)
        val express = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<MainExpressFragment>().single()
        press(express.binding.btnStart)
        // A station in another province becomes the express tab's pickup, so that tab shows its
        // out-of-service notice.
        answer(main, PoiInfo(city = "石家庄市", title = "石家庄站", adCode = "130104", cityCode = "0311", latLonPoint = LatLonPoint(38.01, 114.48)))
        until { express.binding.tvOperation.isShown }
        press(main.window.decorView.withText("接送机")!!)
        later(1000)
        // After switching back, the transfer tab keeps its airport start and shows no notice.
        assertFalse(tab.binding.tvOperation.isShown)
        press(tab.binding.layoutTime)
        // With a start set, the time field now asks for the destination instead.
        assertEquals("请选择目的地", toast())
        press(tab.binding.btnEnd)
        answer(main, guomao)
        val now = System.currentTimeMillis()
        press(tab.shown<TimePickerDialog>()!!.btnConfirm)
        val place = follow<ExpressPlaceOrderActivity>(main)
        until { place.binding.rvCarType.adapter!!.itemCount == 3 }
        // Rows 0 and 1 are pressed, and the stored order ends up with car type 2 only, as asserted
        // below.
        pressRow(place.binding.rvCarType, 0, R.id.item_root)
        pressRow(place.binding.rvCarType, 1, R.id.item_root)
        press(place.binding.btnNext)
        until { place.isFinishing }
        val o = server.app.orders.all.values.single { it.userId == Caches.userId }.info
        assertEquals(listOf(2), o.carTypes!!.map { it.carTypeId })
        assertEquals(4 to "国贸", o.orderType to o.endLocation)
        // The booked time falls 179 to 195 minutes after now was taken.
        assertTrue(o.startPretime!! > now + 179 * 60_000 && o.startPretime!! < now + 195 * 60_000)
    }

    @Test
    fun airportDropOff() {
        val (main, tab) = homeTab<MainTransferFragment>("接送机")
        // tvOff switches to drop-off, after which the start fills in by itself.
        press(tab.binding.tvOff)
        until { tab.binding.tvStart.text.isNotEmpty() }
        press(tab.binding.btnEnd)
        answer(main, PoiInfo(city = "北京市", title = "北京首都国际机场", adCode = "010", latLonPoint = LatLonPoint(40.080525, 116.603039)))
        until { tab.binding.tvEnd.text.isNotEmpty() }
        press(tab.shown<TimePickerDialog>()!!.btnConfirm)
        val prices = main.nextStarted()!!.getParcelableExtra<ExpressFuturePrices>("futurePrices")!!
        assertEquals(listOf(3, 5, 2), listOf(prices.channel, prices.orderType, prices.realTime))
        assertEquals("天安门" to "北京首都国际机场", prices.startPoint!!.title to prices.endPoint!!.title)
    }
}
