/*
 * Checks the charter tab: the driver list, its sort and car-type filters picked from a popup, and
 * the bar for a booked order. It also checks the web pages opened for an order, a driver and the
 * city picker, and the list reload once a city comes back.
 */
package com.teltedor.ui.main

import androidx.recyclerview.widget.RecyclerView
import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.ui.chartered.CharteredActivity
import com.teltedor.ui.express.homeTab
import com.teltedor.utils.Caches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CharteredFragmentTest : AppTest() {
    /**
     * Joins the character before each 师傅 in the list text, so three rows give a three-character
     * string such as 张赵李, in row order.
     */
    private fun drivers(rv: RecyclerView) = Regex("(.)师傅").findAll(rv.shown()).joinToString("") { it.groupValues[1] }

    /** Picks row i of the popup the tap opened. */
    private fun pick(i: Int) = pressRow(shadowOf(app).latestPopupWindow.contentView.findViewById(R.id.rv_charter_car_type)!!, i)

    @Test
    fun browseDriversAndOpenTheirPages() {
        val (main, tab) = homeTab<CharteredFragment>("包车")
        val b = tab.binding
        until { drivers(b.rvProduct) == "张赵李" }
        assertEquals("北京市", b.tvCity.text.toString())
        // Booked on the server first, so the un-order bar can show after the list reloads.
        val booked = server.app.charter.book(Caches.userId!!, "P2")
        press(b.tvSort)
        pick(1)
        // Sort option 1 puts 李 first, giving 李张赵.
        until { drivers(b.rvProduct) == "李张赵" && b.layoutUnOrder.isShown }
        press(b.layoutUnOrder)
        assertTrue(main.nextStarted()!!.getStringExtra("url")!!.contains("chartered/order?productId=P2&driverId=104&orderId=${booked.orderId}&"))
        pressRow(b.rvProduct, 0)
        // After the sort, row 0 is the driver with id 102.
        assertTrue(main.nextStarted()!!.getStringExtra("url")!!.contains("chartered/driver?driverId=102&accessToken=${Caches.accessToken}&"))
        press(b.tvCarType)
        pick(1)
        until { drivers(b.rvProduct) == "赵" }
        assertEquals("商务型", b.tvCarType.text.toString())
        press(b.tvCity)
        val city = follow<CharteredActivity>(main)
        assertTrue(city.intent.getStringExtra("url")!!.contains("chartered/city?cityName=北京市&"))
        city.selectCity("天津市", "022")
        // The picker's result is handed back to the home screen by hand.
        shadowOf(main).receiveResult(city.intent, shadowOf(city).resultCode, shadowOf(city).resultIntent)
        // The new city has no drivers, so the list text has no 师傅 at all.
        until { drivers(b.rvProduct) == "" && b.tvCity.text.toString() == "天津市" }
    }
}
