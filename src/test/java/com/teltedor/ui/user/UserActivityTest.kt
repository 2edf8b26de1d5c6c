/*
 * Checks the user screen for a guest and for a signed-in user, and the coupon list it opens. It
 * also checks the profile screen, whose avatar, gender and birthday choices must reach the test
 * server and show again when the profile is reopened.
 */
package com.teltedor.ui.user

import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.ui.activity.MainActivity
import com.teltedor.ui.dialog
import com.teltedor.ui.loggedIn
import com.teltedor.ui.login.LoginActivity
import com.teltedor.ui.wallet.CouponActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UserActivityTest : AppTest() {
    @Test
    fun personalCentreSendsGuestsToLoginAndShowsTheUser() {
        // Consent is given but nobody is signed in, so the screen shows the guest name.
        agreed()
        var user = launch<UserActivity>()
        assertEquals("请登录", user.binding.tvNickName.text)
        // As a guest, row 1 and the login button both lead to LoginActivity.
        pressRow(user.binding.rvModule, 1)
        assertEquals(LoginActivity::class.java.name, user.nextStarted()!!.component!!.className)
        press(user.binding.btnLogin)
        assertEquals(LoginActivity::class.java.name, user.nextStarted()!!.component!!.className)

        val phone = loggedIn()
        val main = launch<MainActivity>()
        press(main.binding.btnMenu)
        user = follow(main)
        // The nickname is 用户 followed by the last four digits of the phone.
        assertEquals("用户" + phone.takeLast(4), user.binding.tvNickName.text)
        // The module rows must appear in this order, with anything between them.
        assertTrue(Regex("订单.*优惠券.*帮助中心.*安全中心.*设置").containsMatchIn(user.binding.rvModule.shown()))
    }

    @Test
    fun couponsListTheUsersCoupons() {
        loggedIn()
        val user = launch<UserActivity>()
        pressRow(user.binding.rvModule, 1)
        val coupons = follow<CouponActivity>(user)
        // Four coupons are expected for the new user.
        until { coupons.binding.rvCoupons.adapter!!.itemCount == 4 }
        assertTrue(coupons.binding.rvCoupons.shown().contains("¥5|满20元可用|新人快车券|"))
    }

    @Test
    fun profileSavesAvatarGenderAndBirthday() {
        val phone = loggedIn()
        val info = launch<UserInfoActivity>()
        press(info.binding.layoutTip)
        val heads = info.dialog().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rlImg)
        // Row 1 of the avatar list is saved as head/2.png.
        pressRow(heads, 1)
        press(info.binding.layoutSex)
        // The gender and birthday dialogs are confirmed with their first values; gender comes back
        // as 1.
        press(info.dialog().findViewById(R.id.btn_confirm))
        press(info.binding.layoutBirthday)
        press(info.dialog().findViewById(R.id.btn_confirm))
        val saved = server.app.auth.users[phone]!!
        // Waits for the birthday, the last choice made, before reading the saved record.
        until { saved.info.birthday != null }
        assertTrue(saved.info.headUrl!!.endsWith("xnkp-other/head/2.png"))
        assertEquals(1, saved.info.sex)
        assertEquals("男", info.binding.tvSex.text)
        idle()
        val again = launch<UserInfoActivity>() // opened again: the saved values
        // The reopened screen must show the same gender and birthday as the first one.
        assertEquals("男" to info.binding.tvBirthday.text, again.binding.tvSex.text to again.binding.tvBirthday.text)
    }
}
