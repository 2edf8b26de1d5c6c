/*
 * Working replacement for the welfare calls of the app's server: invited friends (users whose inviter is
 * the caller), rewards computed from the reward rules (settings.json: a friend's first finished order, a
 * shared order finished) less withdrawals, Alipay binding and withdrawal (the Alipay transfer can't be had:
 * a withdrawal is recorded), shareable orders per city, share contents and the rule texts
 * (stubs/data/server/agreements.json).
 */
package stubs.server

import com.teltedor.model.AirPortInfo
import com.teltedor.model.FaceToFaceInfo
import com.teltedor.model.InvitationPageData
import com.teltedor.model.PublicSetting
import com.teltedor.model.RewardOrderList
import com.teltedor.model.RewardRecord
import com.teltedor.model.RewardUserListInfo
import com.teltedor.model.ShareInfo
import com.teltedor.model.UserRule
import com.teltedor.model.params.AliPayInfo
import com.teltedor.network.HttpConfig

class Texts(val userRule: String, val bargainRule: String, val aline: String, val bline: String, val ruleDescribe: List<UserRule>)

class WelfareArea(private val s: AppServer) {
    val texts: Texts = s.seed("agreements.json")
    private class Shared(val userId: String, val orderId: String, val trip: Boolean)
    private val shares = mutableListOf<Shared>()
    private val withdrawals = mutableListOf<Pair<String, Double>>()

    private fun finished(o: Order) = o.status == 400 || o.info.tradeStatus == 1

    private fun friends(u: User) = s.auth.users.values.filter { it.inviterId == u.id }

    private fun records(u: User): List<RewardRecord> {
        val invited = friends(u).mapNotNull { f ->
            s.orders.all.values.filter { it.userId == f.id && finished(it) }.minByOrNull { it.info.endPretime ?: 0 }
                ?.let { RewardRecord("邀请好友${f.phone.takeLast(4)}完成首单", "%.2f".format(s.settings.inviteReward), it.info.endPretime) }
        }
        return invited + rewardedShares(u).map { RewardRecord("分享订单成交", it.rewardFee, it.createTime) }
    }

    private fun rewardedShares(u: User) = shares.filter { it.userId == u.id }.mapNotNull { sh ->
        val done = s.orders.all.values.firstOrNull { finished(it) && (if (sh.trip) it.info.driverOrderId == sh.orderId else it.info.id == sh.orderId) }
        done?.let { row(it, sh.orderId) }
    }

    private fun cash(u: User) = (records(u).sumOf { it.rewardFee?.toDouble() ?: 0.0 } - withdrawals.filter { it.first == u.id }.sumOf { it.second }).money()

    private fun row(o: Order, id: String = o.info.id) = o.info.run {
        RewardOrderList(id, startCityName, endCityName, startLocation, endLocation, "%.2f".format(s.settings.shareReward), createTime)
    }

    private fun share(title: String, content: String, page: String) = ShareInfo(title, content, HttpConfig.BASE_H5_URL + page, null)

    init {
        s.on("invitationMyFriend") { friends(user).map { RewardUserListInfo(it.phone, it.createTime) } }
        s.on("invitationSelectRecord") { records(user) }
        s.on("getUserInvitation") { records(user) }
        s.on("invitationPageData") {
            val u = user
            val cash = cash(u)
            InvitationPageData("%.2f".format(cash), "0.00", if (cash >= s.settings.withdrawMinFee) "1" else "0", texts.aline, texts.bline,
                u.alipayUserId, u.alipayRealName)
        }
        s.on("getPublicSetting") { PublicSetting(s.settings.withdrawMinFee, s.settings.withdrawMaxFee) }
        s.on("withdrawToAlipay") {
            val p = body<AliPayInfo>()
            val u = user
            if (u.alipayUserId.isNullOrEmpty()) throw Fail("请绑定支付宝帐号")
            val amount = p.withdrawAmount?.toDoubleOrNull() ?: throw Fail("提现金额不可为空")
            if (amount > cash(u)) throw Fail("账户余额不足")
            if (amount < s.settings.withdrawMinFee) throw Fail("最小提现金额${s.settings.withdrawMinFee}")
            if (amount > s.settings.withdrawMaxFee) throw Fail("最大提现金额${s.settings.withdrawMaxFee}")
            withdrawals.add(u.id to amount)
            s.say("withdrawal of $amount by user ${u.id} to Alipay ${u.alipayUserId}")
            null
        }
        s.on("faceToFace") {
            val u = user
            FaceToFaceInfo(System.getProperty("app.obs.endpoint", "") + "/xnkp-other/invite/bg.png", HttpConfig.BASE_H5_URL + "invite/register?inviterId=${u.id}")
        }
        s.on("invitationWeChatShare") { share("送你出行优惠券", "注册即得新人券", "invite/register?inviterId=${user.id}") }
        s.on("getUserSharing") { share("送你出行优惠券", "注册即得新人券", "invite/register?inviterId=${user.id}") }
        s.on("getUserRule") { texts.userRule }
        s.on("getRuleDescribe") { texts.ruleDescribe }
        s.on("activeShareCityList") { s.home.cities.map { AirPortInfo(it.cityCode, null, null, it.cityCode, it.name, it.adCode, it.center) } }
        s.on("shareUserOrderList") {
            val u = user
            val city = s.home.city(s("cityId"))?.cityCode
            s.orders.all.values.filter { it.userId != u.id && it.status == 100 && it.info.businessId == "1" && s.home.city(it.info.startCity)?.cityCode == city }
                .map { row(it) }.toMutableList()
        }
        s.on("shareDriverOrderList") {
            user
            val city = s.home.city(s("cityId"))?.cityCode
            s.hitch.trips.filter { s.home.city(it.startCity)?.cityCode == city }.map {
                RewardOrderList(it.id, it.startCityName, it.endCityName, it.startLocation, it.endLocation, "%.2f".format(s.settings.shareReward), null)
            }.toMutableList()
        }
        s.on("shareUserOrder") {
            val o = s.orders.all[need("orderId")] ?: throw Fail("订单不存在")
            shares.add(Shared(user.id, o.info.id, false))
            share("顺路捎我一程", "${o.info.startLocation} → ${o.info.endLocation}", "share/order?orderId=${o.info.id}")
        }
        s.on("shareDriverOrder") {
            val t = s.hitch.trips.firstOrNull { it.id == s("orderId") } ?: throw Fail("行程不存在")
            shares.add(Shared(user.id, t.id, true))
            share("车主顺路出发", "${t.startLocation} → ${t.endLocation}", "share/trip?tripId=${t.id}")
        }
        s.on("shareRecord") { rewardedShares(user).toMutableList<RewardOrderList?>() }
    }
}
