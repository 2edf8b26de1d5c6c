/*
 * Tests the hitch wait screen while a published trip has no driver. It covers the list of matching
 * driver trips, adding a thank fee, cancelling, inviting a driver, answering invitations from a
 * popup, and bargaining. waiting() signs in, connects the socket, publishes and opens the wait
 * screen, returning once the driver list and bargain text are loaded. Drivers' answers come from
 * tripDriver, which calls the stub server directly, and the tests then wait for the screens to
 * show them. One test changes the default time zone and restores it.
 */
package com.teltedor.ui.hitch

import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.network.APP_SERVICE
import com.teltedor.ui.activity.MainActivity
import com.teltedor.ui.dialog.HitchCancelDialog
import com.teltedor.ui.dialog.HitchInviteDialog
import com.teltedor.ui.dialog.HitchNoOrderCancelDialog
import com.teltedor.ui.dialog.HitchTipDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.view.View
import java.time.Duration
import java.util.TimeZone
import stubs.server.money

class HitchWaitAnswerTest : AppTest() {
    /**
     * publishing lets a test publish with other points. The trip id and the loaded screen are
     * returned together.
     */
    private fun waiting(publishing: () -> String = { publish() }): Pair<String, HitchWaitAnswerActivity> {
        signedIn()
        online()
        val id = publishing()
        val wait = launch<HitchWaitAnswerActivity>("orderId" to id)
        until { wait.hitchWaitDriverAdapter!!.data.isNotEmpty() && wait.binding.tvBargainInfo.text.isNotEmpty() }
        return id to wait
    }

    @Test
    fun waitAddThankFeeAndCancel() {
        val (id, wait) = waiting()
        // Exactly one driver trip, T1, matches the default route.
        assertEquals("T1", wait.hitchWaitDriverAdapter!!.data.single().driverOrderId)
        assertEquals("邀请记录（0）", wait.binding.btnRecord.text.toString())
        assertEquals("当前车费${order(id).info.orderFee}元，已砍0.0元", wait.binding.tvBargainInfo.text.toString())
        assertEquals("砍价中", wait.binding.tvBargain.text.toString())
        press(wait.binding.btnAddMoney)
        val tip = wait.shown<HitchTipDialog>()!!
        press(tip.binding.btnConfirm)
        assertEquals("请选择或输入金额", toast())
        // 500 is typed, but the field then holds 200, so the dialog caps input at 200.
        tip.binding.etPrice.setText("500")
        assertEquals("200", tip.binding.etPrice.text.toString())
        // The third preset is then chosen, and the order's thank fee becomes 10, not the typed
        // amount.
        tip.binding.rbThree.isChecked = true
        press(tip.binding.btnConfirm)
        until { wait.binding.btnAddMoney.text == "已添加" }
        assertEquals("10", order(id).info.thankFee)
        // A second press only reports the amount already added.
        press(wait.binding.btnAddMoney)
        assertEquals("已添加10元", toast())
        press(wait.binding.btnCancel)
        // Unlike on the pay screen, the cancel here is confirmed without choosing a reason.
        press(wait.shown<HitchNoOrderCancelDialog>()!!.binding.btnConfirm)
        next<HitchTravelActivity>(wait)
        assertEquals(500, order(id).status)
    }

    @Test
    fun inviteADriverWhoRefusesThenAccepts() {
        val (id, wait) = waiting { publish("116.470,39.909", "117.250,39.136205") } // about 770 m and 3.4 km from T1's ends
        // Each row shows a three-digit distance in metres between bars, such as |770m|.
        assertTrue(wait.binding.rvWait.shown().contains(Regex("\\|\\d{3}m\\|")))
        pressRow(wait.binding.rvWait, 0)
        val invite = next<HitchInviteActivity>(wait)
        until { invite.binding.tvSMileage.text.isNotEmpty() }
        assertTrue(invite.binding.tvSMileage.text.matches(Regex("\\d{3}m")) && invite.binding.tvEMileage.text.matches(Regex("\\d\\.\\dkm")))
        press(invite.binding.btnConfirm)
        // The button's text changes once the invitation is sent.
        until { invite.binding.btnConfirm.text == "已发送通知，等待车主接单" }
        // A second screen for the same intent finds the invitation already sent and only shows a
        // toast.
        press(Robolectric.buildActivity(HitchInviteActivity::class.java, invite.intent).setup().get().binding.btnConfirm)
        until { toast() == "已邀请该车主，请等待车主接单" }
        tripDriver(id, "T1", "reject")
        // After the refusal, the first screen's button turns to 返回, and a fresh screen can invite
        // again.
        until { invite.binding.btnConfirm.text == "返回" }
        val again = Robolectric.buildActivity(HitchInviteActivity::class.java, invite.intent).setup().get()
        press(again.binding.btnConfirm)
        until { again.binding.btnConfirm.text == "已发送通知，等待车主接单" }
        tripDriver(id, "T1", "accept")
        // Acceptance makes the invite screen open the trip screen, and the order holds T1 at
        // status 200.
        next<HitchTravelActivity>(again)
        assertEquals(200 to "T1", order(id).status to order(id).info.driverOrderId)
    }

    @Test
    fun answerInvitationsFromThePopup() {
        signedIn()
        val id = publish()
        // Main opens before online(), so the invitation pushes reach a screen that can show the
        // popup.
        val main = launch<MainActivity>()
        online()
        tripDriver(id, "T2", "send")
        tripDriver(id, "T3", "send")
        until { main.shown<HitchInviteDialog>() != null }
        press(main.shown<HitchInviteDialog>()!!.binding.btnSee)
        val record = next<HitchInvitationRecordActivity>(main)
        // Both invitations, T2 and T3, are listed.
        until { record.binding.tvFor.text == "收到的邀请(2)" }
        pressRow(record.binding.rvReceived, 0, R.id.btn_refuse)
        val reason = record.shown<HitchCancelDialog>()!!
        press(reason.binding.btnConfirm)
        assertEquals("请选择", toast())
        press(reason.binding.rvExplain.getChildAt(0))
        press(reason.binding.btnConfirm)
        // shown() lays out the rows before the first row's refuse button is read; the button is
        // hidden once the row is refused.
        until { record.binding.rvReceived.run { shown(); findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_refuse).visibility } == View.GONE }
        // Row 1 is accepted, so the order goes to T3.
        pressRow(record.binding.rvReceived, 1, R.id.btn_accept)
        until { order(id).status == 200 }
        assertEquals("T3", order(id).info.driverOrderId)
        // The invite list's statuses are expected in this order, first row then second.
        assertEquals(listOf("2", "1"), runBlocking { APP_SERVICE.hitchSelectInviteList(id) }.data.beInviteList!!.map { it.inviteStatus })
    }

    @Test
    fun bargainUntilItEnds() {
        val (id, wait) = waiting()
        press(wait.binding.btnBargain)
        val zone = TimeZone.getDefault()
        // The finally below restores the zone even if the screen fails to open, so other tests
        // keep the default.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")) // half an hour off: the minutes left stay right
        val bargain = try {
            next<HitchBargainActivity>(wait).also { b -> until { b.binding.tvTime.text.isNotEmpty() } }
        } finally { TimeZone.setDefault(zone) }
        until { bargain.binding.tvMaxmoney.text.isNotEmpty() }
        val fee = order(id).info.orderFee!!
        assertEquals("已砍0.0元", bargain.binding.tvBargainmoney.text.toString())
        // The maximum is the order fee × settings.bargainRate passed through money(); for example,
        // a fee of 50 and a rate of 0.1 give 5.0 before formatting.
        assertEquals("本单最高可砍${(fee * server.app.settings.bargainRate).money()}元", bargain.binding.tvMaxmoney.text.toString())
        // Either 29 or 30 minutes is accepted, as a minute may pass between opening the screen and
        // reading it.
        assertTrue(bargain.binding.tvTime.text.matches(Regex("距离砍价结束还有(29|30):\\d\\d")))
        press(bargain.binding.btnShare)
        assertEquals("分享失败，请确认已安装微信", toast())
        // The main looper's clock moves 31 minutes, past the 30-minute window, so the timer's end
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        until { bargain.binding.btnShare.text == "活动已结束" }
        assertFalse(bargain.binding.btnShare.isEnabled)
    }
}
