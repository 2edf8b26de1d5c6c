/*
 * Checks the fee-detail and price-estimate web pages opened from the trip and place-order screens.
 * The page helper presses a view and expects a browser screen with a given title. It builds that
 * screen from the intent and checks that its web view loaded the intent's URL. Trip pages must end
 * with the expense path for the order, where the business id is 4 for express, 2 for intercity and
 * 1 for hitch. Estimate pages must carry the fee, ids and price of what the place-order screen
 * showed.
 */
package com.teltedor.order

import android.app.Activity
import android.webkit.WebView
import com.amap.api.services.core.LatLonPoint
import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.model.domain.PoiInfo
import com.teltedor.model.domain.ExpressFuturePrices
import com.teltedor.ui.activity.BrowserActivity
import com.teltedor.ui.adapter.ExpressCarTypeAdapter
import com.teltedor.ui.express.ExpressPlaceOrderActivity
import com.teltedor.ui.express.ExpressTravelActivity
import com.teltedor.ui.hitch.HitchPlaceOrderActivity
import com.teltedor.ui.hitch.HitchTravelActivity
import com.teltedor.ui.intercity.IntercityTravelActivity
import com.teltedor.utils.Caches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class FeePagesTest : AppTest() {
    /** Taps the view, checks the page title asked for and that the browser loads the URL; returns it. */
    private fun Activity.page(id: Int, title: String): String {
        // Press is used so the guard against repeated taps does not drop this tap after earlier
        // presses in the test.
        press(shown(id)!!)
        val intent = nextStarted()!!
        // Comparing the pairs checks the target screen and the title extra in one assertion.
        assertEquals(BrowserActivity::class.java.name to title, intent.component!!.className to intent.getStringExtra("title"))
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()
        // A depth-first search returns the first WebView in the browser's view tree.
        fun find(v: android.view.View): WebView? = v as? WebView ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val url = intent.getStringExtra("url")!!
        // The shadow records the last URL given to loadUrl, so this proves the browser loaded
        // exactly the URL it was given.
        assertEquals(url, shadowOf(find(browser.window.decorView)!!).lastLoadedUrl)
        return url
    }

    /**
     * The expense path ends with the signed-in user's access token, so the expected suffix changes
     * with each sign-in.
     */
    private fun expense(id: String, business: Int) =
        "/#/pages/expensedetails/expense?orderId=$id&userType=2&businessId=$business&accessToken=${Caches.accessToken}"

    @Test
    fun feeDetailsAndEstimatePages() {
        signedIn()
        val id = expressOrder()
        // Statuses 200, 300 and 310 are played in order before launch; the test waits for the pay
        // button before opening the fee page.
        drive(id, 200, 300, 310)
        val screen = launch<ExpressTravelActivity>("orderId" to id)
        until { screen.shown(R.id.btnPay) != null }
        assertTrue(screen.page(R.id.orderPrice, "费用明细").endsWith(expense(id, 4)))

        val intercity = intercityOrder()
        drive(intercity, 200, 400)
        val ride = launch<IntercityTravelActivity>("orderId" to intercity)
        until { ride.shown(R.id.tvTip2) != null }
        assertTrue(ride.page(R.id.tvTip2, "费用明细").endsWith(expense(intercity, 2)))

        val hitch = hitchOrder()
        drive(hitch, 200)
        val trip = launch<HitchTravelActivity>("orderId" to hitch)
        until { trip.shown(R.id.tvMoney) != null }
        assertTrue(trip.page(R.id.tvMoney, "费用明细").endsWith(expense(hitch, 1)))

        val start = PoiInfo(city = "北京市", title = "天安门", latLonPoint = LatLonPoint(39.9087, 116.3975), adCode = "110101")
        // The screen is opened with a ready-made trip between two Beijing places, so it requests
        // prices without any user input.
        val express = launch<ExpressPlaceOrderActivity>("futurePrices" to ExpressFuturePrices(1, "110101", start,
            PoiInfo(city = "北京市", title = "国贸", latLonPoint = LatLonPoint(39.909, 116.461), adCode = "110105"), 0, System.currentTimeMillis()))
        val cars = express.binding.rvCarType
        // Waits until the three car types from the server are loaded; the idle then lays out their
        // rows.
        until { cars.adapter!!.itemCount == 3 }
        idle()
        val car = (cars.adapter as ExpressCarTypeAdapter).getItem(0)
        // The estimate button of row 0 is checked against the price and car type id of the
        // adapter's item 0.
        press(cars.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.btn_estimate))
        val url = express.nextStarted()!!.getStringExtra("url")!!
        assertTrue(url, url.contains("/#/pages/expensedetails/estimate?fee=${car.price}&route=&tenantId=3&businessId=4&") &&
            url.contains("&cityCode=110101&channelType=1&realTimeType=0&carTypeId=${car.carTypeId}&"))

        val place = launch<HitchPlaceOrderActivity>("start" to start,
            "end" to PoiInfo(city = "天津市", title = "天津站", latLonPoint = LatLonPoint(39.1362, 117.2109), adCode = "120101"))
        // Waits until the price from the server has replaced the initial 0.00 text.
        until { place.binding.tvPrice.text != "0.00" }
        val estimate = place.page(R.id.layoutTip2, "预估价明细")
        assertTrue(estimate, estimate.contains("/#/pages/expensedetails/estimate?fee=") &&
            estimate.contains("businessId=1&userType=2&orderAreaType=2") && estimate.endsWith("oldPrice=" + place.binding.tvPrice.text.toString().toDouble()))
    }
}
