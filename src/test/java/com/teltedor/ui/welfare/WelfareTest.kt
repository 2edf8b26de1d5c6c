/*
 * Checks the welfare zone and the screens it opens: cash and buttons on entry, the
 * missing-location dialog, and the invite page with its link and QR code. It also covers shared
 * orders of a city and their reward, rewards and invited friends, withdrawal to a bound account
 * within its limits, and the rules list. Friends, orders and inviter links are set up directly on
 * the test server before the zone opens. zone starts the location manager first, so the screen has
 * a position. ResultState values from view models are read through data, which accepts only a
 * success.
 */
package com.teltedor.ui.welfare

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.quabenix.map.manager.LocationManager
import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.common.network.state.ResultState
import com.teltedor.model.OrderInfo
import com.teltedor.ui.activity.MainActivity
import com.teltedor.ui.dialog
import com.teltedor.ui.loggedIn
import com.teltedor.ui.main.TravelFragment
import com.teltedor.ui.user.InviteFriendsActivity
import com.teltedor.ui.wallet.CouponActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.User

class WelfareTest : AppTest() {
    /**
     * Signs in and returns the server's record for that phone.
     */
    private fun user() = server.app.auth.users[loggedIn()]!!

    /** Friends the user invited (the invite page is on the web); the first [rode] finished a first trip. */
    private fun friends(u: User, rode: Int, more: Int = 0) = (1..rode + more).map { k ->
        server.app.auth.users[nextPhone().also { server.app.auth.signIn(it) }]!!.also { f ->
            f.inviterId = u.id
            // k runs from 1, so exactly the first rode friends get a finished order (state 400,
            // ending now); the other more friends only carry the inviter id.
            if (k <= rode) server.app.orders.create(f) { OrderInfo(it, "4", 400, 1, endPretime = System.currentTimeMillis()) }
        }
    }

    /**
     * The location is started before launching, and the zone is returned only once its cash text
     * is filled.
     */
    private fun zone(): TaxiFareActivity {
        LocationManager.instance.startLocation()
        return launch<TaxiFareActivity>().also { z -> until { z.binding.tvCashFee.text.isNotEmpty() } }
    }

    /**
     * Throws unless the state is a Success, null included.
     */
    private fun <T> ResultState<T>?.data() = (this as ResultState.Success).data

    @Test
    fun welfareZoneOpensFromHomeWithTheUsersCash() {
        loggedIn()
        val main = launch<MainActivity>()
        // Home must have a location before the welfare button is pressed.
        until { LocationManager.instance.currLocation != null }
        press(main.supportFragmentManager.fragments.filterIsInstance<TravelFragment>().first().binding.btnWelfare)
        val zone = follow<TaxiFareActivity>(main)
        // With no friends the cash reads 0.00, and withdrawal stays hidden while only its info
        // button shows.
        until { zone.binding.tvCashFee.text == "0.00" }
        assertEquals(View.VISIBLE, zone.binding.btnWithdrawalinfo.visibility)
        assertEquals(View.GONE, zone.binding.btnWithdrawal.visibility)
        assertEquals("每邀请一位好友完成首单，奖励5元", zone.binding.tvAline.text)
    }

    @Test
    fun welfareZoneWithoutALocationAsksForIt() {
        loggedIn()
        // a fresh process has no fix yet (the singleton keeps the last test's)
        LocationManager::class.java.getDeclaredField("currLocation").apply { isAccessible = true }.set(LocationManager.instance, null)
        val zone = launch<TaxiFareActivity>()
        assertEquals(View.GONE, zone.binding.llActivity.visibility)
        // The dialog's go button opens the system location settings.
        press(zone.dialog().findViewById(R.id.btGo))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, zone.nextStarted()!!.action)
    }

    @Test
    fun inviteSharesTheUsersLinkShowsTheRulesAndSavesTheQrCode() {
        val u = user()
        val zone = zone()
        press(zone.binding.llShare)
        val invite = follow<WelfareInviteActivity>(zone)
        until { invite.binding.tvRule.text.isNotEmpty() }
        assertTrue(invite.binding.tvRule.text.startsWith("1. 邀请好友注册并完成首单"))
        // The share link carries this user's id as inviter.
        val link = invite.viewModel.invitationWeChatShareInfo.value.data().url!!
        assertTrue(link.endsWith("invite/register?inviterId=${u.id}"))
        press(invite.binding.btnShare)
        // The share cannot be sent in the test, so the failure toast is expected.
        assertEquals("分享失败，请确认已安装微信", toast())

        press(invite.binding.btnCode)
        val face = follow<WelfareFaceCodeActivity>(invite)
        until { face.binding.ivCode.drawable != null }
        val qr = (face.binding.ivCode.drawable as android.graphics.drawable.BitmapDrawable).bitmap
        // The bitmap's pixels are copied out as ARGB ints, the form that ZXing's
        // RGBLuminanceSource takes.
        val px = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // Decodes the QR code from the image itself and checks that it holds the same inviter
        // link.
        assertTrue(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, px)))).text.endsWith("inviterId=${u.id}"))
        press(face.binding.btnConfirm)
        val asked = shadowOf(face).lastRequestedPermission
        // Every requested permission is denied, which must lead to the toast asking for storage.
        face.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
        assertEquals("请开启存储权限", toast())
        // With both storage permissions granted, the same button saves the image.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        press(face.binding.btnConfirm)
        assertEquals("已保存到相册", toast())
    }

    @Test
    fun sharedOrdersOfTheCityAreSharedAndRewardedWhenFinished() {
        user()
        val other = server.app.auth.users[nextPhone().also { server.app.auth.signIn(it) }]!!
        // Another user's order in state 100, with start city 110105 and 北京市, is the one the share
        // list must show.
        val order = server.app.orders.create(other) {
            OrderInfo(it, "1", 100, startCity = "110105", startCityName = "北京市", endCityName = "天津市", startLocation = "国贸", endLocation = "天津站")
        }
        val zone = zone()
        press(zone.binding.btnShare)
        val share = follow<AllPeopleShareActivity>(zone)
        val rv = share.binding.rvReceived
        until { rv.adapter?.itemCount == 1 }
        assertTrue(rv.shown().contains("北京市·国贸|天津市·天津站|"))
        // Pressing the row's price shares that order. The share fails, but the view model's link
        // already ends in its order id.
        pressRow(rv, 0, R.id.tv_price)
        assertEquals("分享失败，请确认已安装微信", toast())
        assertTrue(share.viewModel.shareUserOrderInfo.value.data().url!!.endsWith("orderId=$order"))
        press(share.binding.tvForMe)
        // After tvForMe the list holds two rows.
        until { rv.adapter?.itemCount == 2 }

        press(share.binding.tvAddress)
        val picker = follow<WelfareAddressActivity>(share)
        until { picker.binding.rvList.adapter != null }
        assertTrue(picker.binding.rvList.shown().contains("天津市"))
        // Row 5 of the city list is the one whose result sets 天津市 below.
        pressRow(picker.binding.rvList, 5)
        // The picker's result is handed back to the share screen through the intent it was started
        // with.
        shadowOf(share).receiveResult(shadowOf(share).nextStartedActivityForResult.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("定位城市：天津市", share.binding.tvAddress.text)
        press(share.binding.tvForMe)
        // After the city change the list is fetched again and holds one row, whose text has
        // 天津市·天津站 before 北京市.
        until { rv.adapter?.itemCount == 1 && rv.shown().contains("天津市·天津站|北京市") }

        // Moving the shared order to 400 makes it show in the share record with a 2.00 reward.
        server.app.orders.driver(order, 400)
        press(share.binding.btnShareRecord)
        val record = follow<WelfareShareRecordActivity>(share)
        until { record.binding.rvReceived.adapter?.itemCount == 1 }
        assertTrue(record.binding.rvReceived.shown().contains("奖励2.00元"))
    }

    @Test
    fun rewardsFriendsAndTheInvitePageListWhatFriendsDid() {
        val u = user()
        // One friend rode and one did not, so the reward list has one row and the fans list has
        // both.
        val f = friends(u, 1, 1)
        val zone = zone()
        press(zone.binding.btnReward)
        val reward = follow<RewardActivity>(zone)
        until { reward.binding.rvList.adapter?.itemCount == 1 }
        assertTrue(reward.binding.rvList.shown().contains("邀请好友${f[0].phone.takeLast(4)}完成首单|"))
        press(zone.binding.btnFans)
        val fans = follow<MyFansActivity>(zone)
        until { fans.binding.rvList.adapter?.itemCount == 2 }
        assertTrue(fans.binding.rvList.shown().contains("尾号${f[1].phone.takeLast(4)}"))

        val page = launch<InviteFriendsActivity>()
        until { page.binding.rvInvite.adapter!!.itemCount == 1 }
        // The one friend who rode shows as a +5.00 reward.
        assertTrue(page.binding.rvInvite.shown().contains("+5.00元"))
        press(page.binding.btnShare)
        assertEquals("分享失败，请确认已安装微信", toast())
        press(page.binding.tvSee)
        assertEquals(CouponActivity::class.java.name, page.nextStarted()!!.component!!.className)
    }

    @Test
    fun withdrawalNeedsABoundAlipayAccountAndAnAmountWithinTheLimits() {
        val u = user()
        // 101 friends with a finished trip at 5 each give 505.00, above the 500 cap, so the upper
        // limit can be tried.
        friends(u, 101)
        val zone = zone()
        until { zone.binding.btnWithdrawal.visibility == View.VISIBLE }
        press(zone.binding.btnWithdrawal)
        val w = follow<WithdrawalActivity>(zone)
        press(w.binding.btnWithdrawal)
        assertEquals("请绑定支付宝帐号", toast())
        press(w.binding.btnAlipay)
        val bind = follow<AliPayActivity>(w)
        press(bind.binding.btnAdd)
        assertEquals("请输入支付宝账号", toast())
        bind.binding.etAlipay.setText("pay@example.cn")
        press(bind.binding.btnAdd)
        assertEquals("请输入真实姓名", toast())
        bind.binding.etName.setText("张三")
        press(bind.binding.btnAdd)
        until { bind.isFinishing }
        assertEquals("pay@example.cn", u.alipayUserId)
        backTo(w)
        until { w.binding.tvAlipay.text == "pay@example.cn" }
        assertEquals("本次可提现金额505.00元，", w.binding.tvAll.text)
        // Empty, above the balance (600 > 505), below the 10 minimum and above the 500 maximum,
        // each with its own toast.
        for ((amount, msg) in listOf("" to "提现金额不可为空", "600" to "账户余额不足", "5" to "最小提现金额10.0", "501" to "最大提现金额500.0")) {
            w.binding.etAmount.setText(amount)
            press(w.binding.btnWithdrawal)
            assertEquals(msg, toast())
        }
        // 10, the minimum, passes.
        w.binding.etAmount.setText("10")
        press(w.binding.btnWithdrawal)
        until { w.isFinishing }
        assertEquals("提现成功", toast())
        // The server logs the withdrawal with its amount and the user id.
        assertTrue(server.app.log.any { it.startsWith("withdrawal of 10.0 by user ${u.id}") })
    }

    @Test
    fun rulesOpenOneByOne() {
        user()
        val zone = zone()
        press(zone.binding.btnRule)
        val rules = follow<WelfareRuleActivity>(zone)
        // Three rules are listed; row 2 opens the withdrawal rule.
        until { rules.binding.rvReceived.adapter?.itemCount == 3 }
        pressRow(rules.binding.rvReceived, 2)
        val rule = follow<RuleActivity>(rules)
        assertEquals("单次提现10元起，最高500元，提现至已绑定的支付宝账号。", rule.binding.tvContent.text.toString().trim())
        assertEquals("提现规则", rule.binding.layoutToolbar.toolbar.title)
    }
}
