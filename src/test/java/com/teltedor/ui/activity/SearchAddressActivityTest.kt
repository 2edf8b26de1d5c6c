/*
 * Tests the address search screens. The first test searches by keyword, switches city through
 * SearchCityActivity and returns a PoiInfo. The hitch search either opens the hitch order screen
 * or posts the picked start on LiveEventBus. rows reads each laid-out row as its texts joined by
 * spaces. tapRow presses the row whose first text equals the given title. City answers reach the
 * search screen through Robolectric's receiveResult, using the intent it started.
 */
package com.teltedor.ui.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.services.core.LatLonPoint
import com.jeremyliao.liveeventbus.LiveEventBus
import com.teltedor.AppTest
import com.teltedor.model.domain.PoiInfo
import com.teltedor.ui.hitch.HitchPlaceOrderActivity
import com.teltedor.ui.hitch.HitchSearchAddressActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SearchAddressActivityTest : AppTest() {
    /** The rows of a list as the user reads them. */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it).texts().trimEnd('|').replace('|', ' ') }

    private fun RecyclerView.tapRow(text: String) = press(
        (0 until childCount).map { getChildAt(it) }.first { v: View -> v.texts().substringBefore('|') == text })

    @Test
    fun searchAddressInAnotherCity() {
        agreed()
        val search = launch<SearchAddressActivity>("cityCode" to "110000", "cityName" to "北京市", "point" to LatLonPoint(39.908692, 116.397477))
        val b = search.binding
        b.etExpressSearchAddress.setText("故宫")
        until { b.rvAddress.rows().firstOrNull()?.startsWith("故宫博物院") == true }
        // Rows after the first are the palace gates only.
        assertEquals(listOf("午门", "神武门", "东华门"), b.rvAddress.rows().drop(1)) // gates only, not 停车场

        press(b.tvCity)
        val pick = shadowOf(search).nextStartedActivityForResult
        // SearchCityActivity is built from the intent the search screen started, so it gets the
        // same extras.
        val city = Robolectric.buildActivity(SearchCityActivity::class.java, pick.intent).setup().get()
        city.binding.etExpressSearchCity.setText("天津")
        idle()
        city.binding.rvSearchResult.tapRow("天津市")
        assertTrue(city.isFinishing)
        // The city screen's result intent is handed back as the search screen's result, after
        // which the city label reads 天津市.
        shadowOf(search).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(city).resultIntent)
        assertEquals("天津市", b.tvCity.text.toString())

        b.etExpressSearchAddress.setText("天津站")
        until { b.rvAddress.rows().firstOrNull()?.startsWith("天津站") == true }
        b.rvAddress.tapRow("天津站")
        // The picked row comes back as a PoiInfo in the poiInfo result extra, and the screen
        // finishes.
        val poi = shadowOf(search).resultIntent.getParcelableExtra<PoiInfo>("poiInfo")!!
        assertEquals("天津站" to "天津市", poi.title to poi.city)
        assertTrue(search.isFinishing)
    }

    @Test
    fun hitchSearch() {
        agreed()
        val start = PoiInfo("北京市", "北京市", "", "天安门", null, LatLonPoint(39.908692, 116.397477), "010", "110101")
        // With join set to create, a tapped row opens HitchPlaceOrderActivity with the place in
        // its end extra.
        val create = launch<HitchSearchAddressActivity>("startPoi" to start, "join" to "create")
        create.binding.etExpressSearchAddress.setText("北京南站")
        until { create.binding.rvAddress.rows().firstOrNull()?.startsWith("北京南站") == true }
        create.binding.rvAddress.tapRow("北京南站")
        val order = create.nextStarted()!!
        assertEquals(HitchPlaceOrderActivity::class.java.name, order.component!!.className)
        assertEquals("北京南站", order.getParcelableExtra<PoiInfo>("end")!!.title)
        press(create.binding.tvCity)
        // This city answer is built by hand with cityName and cityCode extras.
        shadowOf(create).receiveResult(create.nextStarted()!!, Activity.RESULT_OK, Intent().putExtra("cityName", "天津市").putExtra("cityCode", "120000"))
        until { create.binding.rvAddress.rows().any { it.startsWith("天津环球金融中心") } } // an office tower (120000)

        var picked: PoiInfo? = null
        LiveEventBus.get("startPoi", PoiInfo::class.java).observeForever { picked = it }
        // With start set to start, the tapped place is posted on the startPoi bus key and the
        // screen finishes.
        val change = launch<HitchSearchAddressActivity>("startPoi" to start, "start" to "start")
        until { change.binding.rvAddress.childCount > 0 }
        // Rows join texts with spaces, so the first word of the first row is taken as its title.
        val first = change.binding.rvAddress.rows().first().substringBefore(' ')
        change.binding.rvAddress.tapRow(first)
        until { picked?.title == first }
        assertTrue(change.isFinishing)
    }
}
