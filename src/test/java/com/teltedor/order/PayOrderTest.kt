/*
 * Drives express, hitch and intercity orders to the payment step on the stub server and checks how
 * each travel screen reacts to the pay plugin's answer. Each test signs in, creates an order,
 * passes it to drive with a list of codes, opens the matching travel screen and waits for the pay
 * control. A payment only completes once UnifyPayPlugin.testPaid is true and server.markPaid has
 * run. Until then the trade status stays 0 and the pay button remains. The flag is set on the
 * plugin class, not on an instance, so it carries over into later steps, and the first test sets
 * it back to false before the hitch part.
 */
package com.teltedor.order

import android.widget.TextView
import com.chinaums.pppay.unify.UnifyPayPlugin
import com.jeremyliao.liveeventbus.LiveEventBus
import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.ui.express.ExpressTravelActivity
import com.teltedor.ui.hitch.HitchTravelActivity
import com.teltedor.ui.intercity.IntercityTravelActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PayOrderTest : AppTest() {
    /**
     * Reads a view's text by id. A missing view or one that is not a TextView fails the cast with
     * an exception instead of giving null.
     */
    private fun text(a: android.app.Activity, id: Int) = (a.shown(id) as TextView).text.toString()

    @Test
    fun expressAndHitchPayReachUmsUnpaidUntilPaid() {
        signedIn()
        val id = expressOrder()
        drive(id, 200, 210, 220, 300, 310)
        val screen = launch<ExpressTravelActivity>("orderId" to id)
        until { screen.shown(R.id.btnPay) != null }
        assertEquals("待支付", text(screen, R.id.tvPayState))
        // The shown price is compared character for character with the server order's totalFee.
        assertEquals(server.app.orders.all[id]!!.info.totalFee, text(screen, R.id.orderPrice))
        press(screen.shown(R.id.btnPay)!!)
        // The started payment intent carries the order id somewhere inside its payData extra.
        assertTrue(payScreen(screen).getStringExtra("payData")!!.contains(id))
        idle(500)
        // After the unpaid attempt the server still reports tradeStatus 0 and the pay button
        // stays, so the plugin's answer alone does not settle the order.
        assertEquals(0, server.app.orders.all[id]!!.info.tradeStatus)
        assertTrue(screen.shown(R.id.btnPay) != null)

        // Both the plugin flag and the server mark are set before the second press, which then
        // leads on to the rating bar.
        UnifyPayPlugin.testPaid = true
        server.markPaid(id)
        press(screen.shown(R.id.btnPay)!!)
        payScreen(screen)
        until { screen.shown(R.id.ratingBar) != null }

        UnifyPayPlugin.testPaid = false
        val hitch = hitchOrder()
        drive(hitch, 200, 210)
        val trip = launch<HitchTravelActivity>("orderId" to hitch)
        // Waits until the confirm button reads 确认上车 (confirm boarding) before pressing it.
        until { (trip.shown(R.id.btnConfirm) as? TextView)?.text == "确认上车" }
        press(trip.shown(R.id.btnConfirm)!!)
        until { trip.shown(R.id.btnNext) != null }
        press(trip.shown(R.id.btnNext)!!)
        payScreen(trip)
        idle(500)
        // With testPaid false again, the hitch trip keeps its next button and tradeStatus stays 0,
        // as in the express case.
        assertTrue(trip.shown(R.id.btnNext) != null)
        assertEquals(0, server.app.orders.all[hitch]!!.info.tradeStatus)
    }

    @Test
    fun intercityPayResultToastsAndEvents() {
        signedIn()
        val id = intercityOrder()
        drive(id, 200, 210, 300, 310)
        val screen = launch<IntercityTravelActivity>("orderId" to id)
        val events = mutableListOf<Int>()
        // javaObjectType gives the boxed Integer class for the bus key. observeForever collects
        // every pay_result event for the rest of the test.
        LiveEventBus.get("pay_result", Int::class.javaObjectType).observeForever { events += it }
        until { screen.shown(R.id.btnPay) != null }
        assertEquals("待支付", text(screen, R.id.tvPayState))
        // Sends three unsuccessful plugin answers in turn: null, cancel and an unknown value. The
        // toast after each is collected.
        val results = listOf(null, "cancel", "?").map { answer ->
            press(screen.shown(R.id.btnPay)!!)
            payScreen(screen, answer)
            toast()
        }
        assertEquals(listOf("支付失败", "取消支付", "支付异常,请联系客服"), results)
        // Each unsuccessful answer posts 400 on pay_result. Only the paid case below posts 200,
        // which is read as the last event.
        assertEquals(listOf(400, 400, 400), events)
        assertTrue(screen.shown(R.id.btnPay) != null)

        UnifyPayPlugin.testPaid = true
        server.markPaid(id)
        press(screen.shown(R.id.btnPay)!!)
        payScreen(screen)
        assertEquals("支付成功", toast())
        assertEquals(200, events.last())
        until { screen.shown(R.id.ratingBar) != null }
    }
}
