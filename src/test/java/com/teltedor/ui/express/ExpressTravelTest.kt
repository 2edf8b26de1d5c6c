/*
 * Drives an express order screen end to end against the stub server. The test places an order
 * through the app's API, opens ExpressTravelActivity on its id, then moves the order through
 * driver statuses. After each status it waits for the toolbar title the screen should show. The
 * socket service is connected first, because the screen's changes here come from server pushes. A
 * second order checks the cancelled state.
 */
package com.teltedor.ui.express

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.model.params.ExpressCarType
import com.teltedor.model.params.ExpressCreateOrderParams
import com.teltedor.network.APP_SERVICE
import com.teltedor.service.SocketService
import com.teltedor.utils.Caches
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ExpressTravelTest : AppTest() {
    /**
     * Creates an order for one car type, id 1, and returns its id. data!! fails the test at once
     * if the answer has no data.
     */
    private fun order() = runBlocking {
        APP_SERVICE.expressCreateOrder(ExpressCreateOrderParams(listOf(ExpressCarType(1, null, null, null, null)), "110105",
            "天安门", "116.3975,39.9087", "110105", "国贸", "116.461,39.909", orderType = 6)).data!!
    }

    private fun follow(id: String) = launch<ExpressTravelActivity>("orderId" to id)
    private fun ExpressTravelActivity.title() = binding.layoutToolbar.toolbar.title.toString()

    @Test
    fun followTheOrderAsTheDriverMovesIt() {
        signedIn()
        app.startService(Intent(app, SocketService::class.java))
        // Waits until the server counts the socket before ordering, so pushes for the new order
        // reach a connected client.
        until { server.socket.connections(Caches.userId!!) > 0 }
        val id = order()
        val t = follow(id)
        until { t.title() == "等待应答" && t.binding.orderState.texts().contains("商务型") }
        val panel = t.binding.orderState
        until { t.mapManager.smoothMarkerList.isNotEmpty() }
        // Before anything is added, the panel lists only the first type, and no row reads "经济型|3".
        assertTrue(panel.texts(), panel.texts().contains("已选车型：经济型|") && !panel.texts().contains("经济型|3"))
        // Pressing next with no row chosen is refused with a toast and leaves the order as it was.
        press(panel.findViewById<View>(R.id.btnNext)!!)
        assertEquals("请选择追加类型", toast())
        pressRow(panel.findViewById<RecyclerView>(R.id.rvCarType)!!, 0, R.id.item_root)
        press(panel.findViewById<View>(R.id.btnNext)!!)
        until { panel.texts().contains("已选车型：经济型+舒适型") }
        // The server's copy now holds car type ids 1 and 2: the one ordered plus the row added.
        assertEquals(listOf(1, 2), server.app.orders.all[id]!!.info.carTypes!!.map { it.carTypeId })

        // Each pair is a status sent for the driver and the title the screen must reach. They run
        // in order, as a trip does.
        for ((s, want) in listOf(200 to "已派单", 210 to "等待接驾", 220 to "司机已到达", 300 to "行程中", 310 to "行程结束", 400 to "已完成")) {
            server.driver(id, s)
            until { t.title() == want }
            if (s == 200) assertTrue(t.binding.root.texts().contains("京A10101|白色 大众·朗逸|张师傅"))
            if (s == 210) {
                // At 210 the driver's position is sent, after which the map must hold a moving
                // marker.
                server.driver(id, lat = 39.91, lng = 116.40)
                until { t.mapManager.smoothMarkers != null }
            }
        }
        // After completion the plate is masked, 京*10101, where at 200 the full 京A10101 was shown.
        assertTrue(panel.texts(), panel.texts().contains("张师傅 京*10101"))

        val other = order()
        val c = follow(other)
        // Status 500 is sent with no earlier driver step; the screen must still reach its
        // cancelled title and keep both addresses.
        server.driver(other, 500)
        until { c.title() == "已取消" }
        assertTrue(c.binding.orderState.texts().contains("天安门|国贸"))
    }
}
