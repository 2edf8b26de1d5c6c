/*
 * Tests the start of an intercity goods order: picking a start inside one of the city's fences,
 * and how starts chosen on the express tab carry over. Search answers are given through answer(),
 * and tabs are switched by pressing their texts on the main screen. A start outside every fence
 * blocks choosing the end with a toast. With location denied, the refusal instead names a missing
 * start.
 */
package com.teltedor.ui.intercity

import android.Manifest
import com.amap.api.services.core.LatLonPoint
import com.teltedor.AppTest
import com.teltedor.model.domain.PoiInfo
import com.teltedor.ui.express.answer
import com.teltedor.ui.express.guomao
import com.teltedor.ui.express.homeTab
import com.teltedor.ui.main.MainExpressFragment
import com.teltedor.ui.main.MainIntercityFragment
import com.teltedor.ui.main.TravelFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class IntercityStartTest : AppTest() {
    @Test
    fun pickTheSendersStartInAFence() {
        val (main, tab) = homeTab<MainIntercityFragment>("城际")
        // Hot routes are first shown from 天安门.
        until { tab.binding.rvHotRoute.shown() == "天安门 → 天津站|" }
        press(tab.binding.tvOff)
        press(tab.binding.btnStart)
        val city = follow<IntercityCityActivity>(main)
        until { city.binding.rvCityFence.shown() == "天安门|北京南站|国贸|" }
        assertEquals("选择出发城市", city.binding.layoutToolbar.toolbar.title)
        // Row 1 is the 北京南站 fence.
        pressRow(city.binding.rvCityFence, 1)
        val fence = follow<IntercityFenceActivity>(city)
        val b = fence.binding
        until { b.tvAddress.text.isNotEmpty() && b.tvMarkerHint.text == "在这里上车" }
        press(b.tvAddress)
        // 国贸 lies outside this fence, so the hint changes and confirm is disabled.
        answer(fence, guomao)
        until { b.tvMarkerHint.text == "请在区域内选择地点" }
        assertEquals("不在运营范围", b.btnConfirm.text.toString())
        assertFalse(b.btnConfirm.isEnabled)
        press(b.tvAddress)
        answer(fence, PoiInfo(city = "北京市", title = "北京南站东广场", adCode = "110106", cityCode = "010", latLonPoint = LatLonPoint(39.866, 116.382)))
        until { b.tvMarkerHint.text == "在这里上车" && b.btnConfirm.isEnabled }
        // The cases run in order: empty contact, then empty phone, then a seven-digit number, each
        // with its own toast.
        for ((name, phone, error) in listOf(Triple("", "", "请输入联系人"), Triple("张三", "", "请输入手机号"), Triple("张三", "1391234", "请输入合法手机号"))) {
            b.etContacts.setText(name)
            b.etPhone.setText(phone)
            press(b.btnConfirm)
            assertEquals(error, toast())
        }
        b.etPhone.setText("13912345678")
        press(b.btnConfirm)
        // The chosen fence becomes the start of the hot route.
        until { tab.binding.rvHotRoute.shown() == "北京南站 → 天津站|" }
        assertEquals("北京市·北京南站东广场", tab.binding.tvStart.text.toString())
        // The contact is shown as name and phone joined by two spaces.
        assertEquals("张三  13912345678", tab.binding.tvGoodsContact.text.toString())
    }

    @Test
    fun aStartOutsideTheFencesIsRefused() {
        val (main, tab) = homeTab<MainIntercityFragment>("城际")
        until { tab.binding.rvHotRoute.shown().isNotEmpty() }
        val yiheyuan = PoiInfo(city = "北京市", title = "颐和园", adCode = "110108", cityCode = "010", latLonPoint = LatLonPoint(39.999, 116.275))
        // Chooses the start on the express tab, then returns to the intercity tab, which takes the
        // same start.
        fun startOnExpress(poi: PoiInfo) {
            press(main.window.decorView.withText("快车")!!)
            press(main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<MainExpressFragment>().single().binding.btnStart)
            answer(main, poi)
            press(main.window.decorView.withText("城际")!!)
        }
        startOnExpress(yiheyuan)
        until { tab.binding.tvOperation.isShown }
        assertEquals("北京市·颐和园", tab.binding.tvStart.text.toString())
        // The travel fragment, first on the main screen, shows the city as not served.
        until { (main.supportFragmentManager.fragments.first() as TravelFragment).binding.tvMarkerHint.text == "当前城市未开通服务" }
        press(tab.binding.btnEnd)
        assertEquals("起点位置暂未运营，请选择运营的起点位置", toast())
        // a start in a fence, chosen on 快车: the end's screens get it
        startOnExpress(PoiInfo(city = "北京市", title = "北京南站东广场", adCode = "110106", cityCode = "010", latLonPoint = LatLonPoint(39.866, 116.382)))
        until { !tab.binding.tvOperation.isShown }
        press(tab.binding.btnEnd)
        // The end screen's intent carries the start under "startPoiInfo".
        assertEquals("北京南站东广场", main.nextStarted()!!.getParcelableExtra<PoiInfo>("startPoiInfo")!!.title)
        // location off: a start outside the fences leaves no start fence
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        startOnExpress(yiheyuan)
        press(tab.binding.btnEnd)
        // With location denied, the out-of-fence start gives a different toast.
        assertEquals("请选择起点位置", toast())
    }
}
