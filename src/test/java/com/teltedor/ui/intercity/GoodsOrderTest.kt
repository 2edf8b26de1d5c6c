/*
 * Tests sending goods on the intercity tab: choosing the receiver's fence and contact, the goods
 * form's checks for time and type, and the order it places. Picked screens are followed through
 * the intents they start, and their results are handed back by hand with receiveResult. The second
 * half checks that changing the start clears the receiver, so the form places no order. Once a
 * receiver is chosen again from the form itself, the order goes through.
 */
package com.teltedor.ui.intercity

import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.common.widget.pickerview.PickerView
import com.teltedor.ui.dialog.RemarkDialog
import com.teltedor.ui.dialog.TimePickerDialog
import com.teltedor.ui.express.homeTab
import com.teltedor.ui.main.MainIntercityFragment
import com.teltedor.utils.Caches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GoodsOrderTest : AppTest() {
    @Test
    fun sendGoodsToTianjin() {
        val (main, tab) = homeTab<MainIntercityFragment>("城际")
        until { tab.binding.rvHotRoute.shown().isNotEmpty() }
        press(tab.binding.tvOff)
        press(tab.binding.btnEnd)
        val city = follow<IntercityCityActivity>(main)
        // Only one end fence is listed here.
        until { city.binding.rvCityFence.shown() == "天津站|" }
        pressRow(city.binding.rvCityFence, 0)
        val fence = follow<IntercityFenceActivity>(city)
        until { fence.binding.tvMarkerHint.text == "在这里下车" }
        // Here the fence screen is titled for a receiver's address.
        assertEquals("选择收货地址", fence.binding.layoutToolbar.toolbar.title)
        fence.binding.etContacts.setText("李四")
        fence.binding.etPhone.setText("13712345678")
        press(fence.binding.btnConfirm)
        val g = follow<GoodsOrderActivity>(fence)
        val b = g.binding
        // The sender line shows this user's phone. The receiver line shows city·fence and the
        // contact, with name and phone joined by two spaces.
        assertTrue(b.root.texts(), b.root.texts().contains("本人  ${Caches.userPhone}|收|天津市·天津站|李四  13712345678|"))
        // The form opens a time picker on its own; it is closed so that the missing-time check can
        // be reached.
        until { g.shown<TimePickerDialog>() != null }
        g.shown<TimePickerDialog>()!!.dismiss()
        press(b.btnNext)
        assertEquals("请选择寄件时间", toast())
        press(b.tvGoodsTime)
        // Turning the first wheel, then confirming twice, selects a slot ending in "06:00
        // 06:00-06:30".
        g.shown<TimePickerDialog>()!!.view!!.findViewById<PickerView>(R.id.picker_first)!!.turn()
        press(g.shown<TimePickerDialog>()!!.btnConfirm)
        press(g.shown<TimePickerDialog>()!!.btnConfirm)
        assertTrue(b.tvGoodsTime.text.toString(), b.tvGoodsTime.text.endsWith("06:00 06:00-06:30"))
        press(b.btnNext)
        assertEquals("请选择寄件类型", toast())
        // The type and remark rows are both shown once a time is set.
        assertTrue(b.tvGoodsType.isShown && b.tvRemark.isShown)
        press(b.tvGoodsType)
        val types = follow<GoodsTypeActivity>(g)
        // Size row 1 and goods row 0 give "大件 - 文件".
        pressRow(types.binding.rvSize, 1)
        pressRow(types.binding.rvGoods, 0)
        press(types.binding.btnNext)
        shadowOf(g).receiveResult(types.intent, shadowOf(types).resultCode, shadowOf(types).resultIntent)
        until { b.tvFuturePrices.text.isNotEmpty() }
        // The quoted fixed price comes back once the type is set.
        assertEquals("大件 - 文件" to "一口价86.31元", b.tvGoodsType.text.toString() to b.tvFuturePrices.text.toString())
        press(b.tvRemark)
        pressRow(g.shown<RemarkDialog>()!!.view!!.findViewById(R.id.rv_remark)!!, 1)
        press(g.shown<RemarkDialog>()!!.btnConfirm)
        // a new start drops the old receiver: no order goes to it
        press(b.btnStart)
        val start = follow<IntercityFenceActivity>(g)
        until { start.binding.tvMarkerHint.text == "在这里上车" }
        press(start.binding.btnConfirm)
        // The start screen's result is delivered by hand.
        shadowOf(g).receiveResult(start.intent, shadowOf(start).resultCode, shadowOf(start).resultIntent)
        press(b.btnNext)
        // The form answers next with some toast other than the type one, and no order is placed.
        until { toast() != "请选择寄件类型" }
        assertTrue(server.app.orders.all.values.none { it.userId == Caches.userId })
        // the receiver changed from the goods screen: the end fence's screen hands back the point and the contact
        press(b.btnEnd)
        val end = follow<IntercityFenceActivity>(g)
        // Confirm is enabled only once the marker sits inside the fence.
        until { end.binding.tvMarkerHint.text == "在这里下车" && end.binding.btnConfirm.isEnabled }
        end.binding.etContacts.setText("王五")
        end.binding.etPhone.setText("13712345679")
        press(end.binding.btnConfirm)
        shadowOf(g).receiveResult(end.intent, shadowOf(end).resultCode, shadowOf(end).resultIntent)
        assertTrue(b.root.texts(), b.root.texts().contains("收|天津市·天津站|王五  13712345679|"))
        // The safe call is used because a picker may or may not be showing at this point.
        g.shown<TimePickerDialog>()?.dismiss()
        press(b.btnNext)
        var next: android.content.Intent? = null
        // The started intent is kept for the check below.
        until { g.nextStarted()?.also { next = it } != null }
        val o = server.app.orders.all.values.single { it.userId == Caches.userId }.info
        assertEquals(IntercityTravelActivity::class.java.name to o.id, next!!.component!!.className to next!!.getStringExtra("orderId"))
        // The remark joins the goods type and the chosen remark, and the fee is the quoted 86.31.
        assertEquals("文件，到达后请电话联系收件人" to "86.31", o.remark to o.totalFee)
        // 30 × 60,000 = 1,800,000 ms, the length of the 06:00-06:30 slot.
        assertEquals(30 * 60_000L, o.endPretime!! - o.startPretime!!)
    }
}
