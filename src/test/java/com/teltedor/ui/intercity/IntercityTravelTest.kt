/*
 * Drives an intercity ride screen end to end against the test server. An order is created through
 * the app's service and the ride screen is opened on it. The server then pushes driver states and
 * positions, and the test waits for each title, marker and route line to follow. A second order
 * checks the title for state 500.
 */
package com.teltedor.ui.intercity

import android.content.Intent
import com.amap.api.maps.model.LatLng
import com.teltedor.AppTest
import com.teltedor.model.params.CarType
import com.teltedor.model.params.IntercityPersonCreateOrderParams
import com.teltedor.network.APP_SERVICE
import com.teltedor.service.SocketService
import com.teltedor.utils.Caches
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

class IntercityTravelTest : AppTest() {
    /**
     * Blocks on the create call. The two car types feed the 正在呼叫2种车型 check, and the start time is
     * one hour (3,600,000 ms) ahead. The !! throws if the reply has no data.
     */
    private fun order() = runBlocking {
        APP_SERVICE.intercityPersonCreateOrder(IntercityPersonCreateOrderParams(routeId = 1, carTypes = listOf(CarType(11, null), CarType(12, null)),
            startLocation = "天安门", endLocation = "天津站", startPoint = "116.3975,39.9087", endPoint = "117.2109,39.1362",
            startPretime = System.currentTimeMillis() + 3600_000)).data!!
    }

    private fun IntercityTravelActivity.title() = binding.layoutToolbar.toolbar.title.toString()

    @Test
    fun followTheRideAsTheDriverMovesIt() {
        signedIn()
        app.startService(Intent(app, SocketService::class.java)) // as the home screen does
        // Caches.userId must already be set by signedIn(), or the !! throws here.
        until { server.socket.connections(Caches.userId!!) > 0 }
        val id = order()
        val t = launch<IntercityTravelActivity>("orderId" to id)
        val map = t.binding.mapView.map
        until { t.title() == "预约成功" }
        assertTrue(t.binding.orderState.texts().contains("正在呼叫2种车型"))
        // Each pair is a state pushed for the order and the title expected after it, run in this
        // order.
        for ((s, want) in listOf(200 to "已派单", 210 to "等待接驾", 300 to "行程中", 310 to "待支付", 400 to "已完成")) {
            server.driver(id, s)
            until { t.title() == want }
            if (s == 200) assertTrue(t.binding.root.texts().contains("京A10101|白色 大众·朗逸|张师傅"))
            if (s == 300) listOf(39.6 to 116.9, 39.3 to 117.1).forEach { (lat, lng) ->
                server.driver(id, lat = lat, lng = lng)
                // Waits for a marker at exactly the pushed coordinates, so each of the two
                // positions is seen in turn.
                until { map.mapScreenMarkers.any { it.position == LatLng(lat, lng) } }
            }
        }
        // The route line must hold the two pushed positions in the order they were sent.
        until { map.polylines.any { it.points == listOf(LatLng(39.6, 116.9), LatLng(39.3, 117.1)) } }

        val other = order()
        val c = launch<IntercityTravelActivity>("orderId" to other)
        // The second order goes straight to 500 with no earlier states pushed.
        server.driver(other, 500)
        until { c.title() == "已取消" }
    }
}
