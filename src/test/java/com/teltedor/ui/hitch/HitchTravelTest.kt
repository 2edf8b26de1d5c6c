/*
 * Tests the passenger's screens after a hitch driver answers: payment, cancelling before payment,
 * and the trip screen's states. Each test signs in, connects the order socket with online() and
 * publishes a trip. It then moves the trip with server.driver status codes and server.markPaid,
 * waiting on screen text between steps. Screens that open others are followed through the intents
 * they start.
 */
package com.teltedor.ui.hitch

import android.widget.TextView
import androidx.core.view.isVisible
import com.chinaums.pppay.unify.UnifyPayActivity
import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.ui.dialog.HitchNoOrderCancelDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HitchTravelTest : AppTest() {
    @Test
    fun payAfterTheDriverAccepts() {
        signedIn()
        online()
        val id = publish()
        val wait = launch<HitchWaitAnswerActivity>("orderId" to id)
        // Status 200 is given before paying, so the wait screen opens the pay screen.
        server.driver(id, 200)
        val pay = next<HitchPayActivity>(wait)
        until { pay.binding.tvDriverTime.text.startsWith("车主已接单，请在") }
        // The price is the order's fee with two decimals; for example, a fee of "86.3" is shown as
        // "86.30".
        assertEquals("%.2f".format(order(id).info.totalFee!!.toDouble()), pay.binding.tvPrice.text.toString())
        press(pay.binding.btnNext)
        val request = asked<UnifyPayActivity>(pay)
        val ums = Robolectric.buildActivity(UnifyPayActivity::class.java, request).setup().get()
        // The payment screen's result is delivered by hand. As built here it does not report
        // success, so the order stays unpaid.
        shadowOf(pay).receiveResult(request, shadowOf(ums).resultCode, shadowOf(ums).resultIntent)
        idle()
        assertEquals("支付失败", toast())
        assertEquals(0, order(id).info.tradeStatus)
        // Once payment is marked on the server, the pay screen opens the trip screen.
        server.markPaid(id)
        next<HitchTravelActivity>(pay)
    }

    @Test
    fun cancelFromThePayScreenNeedsAReason() {
        signedIn()
        online()
        val id = publish()
        server.driver(id, 200)
        val pay = launch<HitchPayActivity>("orderId" to id)
        until { pay.binding.tvDriverTime.text.isNotEmpty() }
        press(pay.binding.btnCancel)
        val reason = pay.shown<HitchNoOrderCancelDialog>()!!
        // Confirming with no reason chosen is refused.
        press(reason.binding.btnConfirm)
        assertEquals("请选择", toast())
        press(reason.binding.rvRemark.getChildAt(0))
        press(reason.binding.btnConfirm)
        next<HitchTravelActivity>(pay)
        // After the cancel the pay screen finishes, and the order is stored with status 500.
        assertTrue(pay.isFinishing)
        assertEquals(500, order(id).status)
    }

    @Test
    fun rideBoardShareArrive() {
        signedIn()
        online()
        val id = publish()
        server.driver(id, 200)
        server.markPaid(id)
        val ride = launch<HitchTravelActivity>("orderId" to id)
        val title = { ride.binding.layoutToolbar.toolbar.title.toString() }
        val confirm = { ride.binding.viewState.findViewById<TextView>(R.id.btnConfirm) }
        until { title() == "等待车主出发" }
        // Arrival can't be confirmed before the driver sets off.
        assertFalse(confirm().isEnabled)
        press(ride.binding.viewState.findViewById(R.id.btnWechat))
        // Sharing fails in the test run, showing this toast.
        assertEquals("分享失败，请确认已安装微信", toast())
        server.driver(id, 210)
        // At 210 the confirm button is enabled. Its first press moves the trip to 行程中, and the
        // second ends it.
        until { title() == "等待上车" && confirm().isEnabled }
        press(confirm())
        until { title() == "行程中" }
        // During the trip the share button's label changes.
        assertEquals("分享行程", ride.binding.viewState.findViewById<TextView>(R.id.btnWechat).text.toString())
        press(confirm())
        until { title() == "已完成" }
        // The passenger's second confirm completes the order with status 400.
        assertEquals(400, order(id).status)
    }

    @Test
    fun unpaidOnBoardThenPaid() {
        signedIn()
        online()
        val id = publish()
        server.driver(id, 200)
        val ride = launch<HitchTravelActivity>("orderId" to id)
        val title = { ride.binding.layoutToolbar.toolbar.title.toString() }
        until { title() == "等待车主出发" }
        // The driver reaches 220 before any payment.
        server.driver(id, 220)
        until { title() == "待支付" }
        // While the trip is unpaid, the notice is hidden.
        assertFalse(ride.binding.layoutNotice.isVisible)
        server.markPaid(id)
        until { title() == "行程中" }
        // the notice is back and arrival can be confirmed, after the 200 panel had it disabled
        assertEquals(true to true, ride.binding.layoutNotice.isVisible to ride.binding.viewState.findViewById<TextView>(R.id.btnConfirm).isEnabled)
    }
}
