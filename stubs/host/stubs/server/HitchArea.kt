/*
 * Working replacement for the hitch (顺风车) calls of the app's server: prices from the route and the
 * hitch rate, published trips, driver trips that match them (stubs/data/server/hitch_trips.json; the
 * share of the route in common from the detour), invitations both ways, thank fee, saved routes,
 * bargain state, boarding and arrival. The driver's side of invitations is played by /control/driver
 * with invite=send|accept|reject&driverOrderId=.
 */
package stubs.server

import com.teltedor.model.BargainInfo
import com.teltedor.model.EstimatedPrice
import com.teltedor.model.InviteListInfo
import com.teltedor.model.OrderInfo
import com.teltedor.model.OrderListInfo
import com.teltedor.model.OrderCancel
import com.teltedor.model.OrderState
import com.teltedor.model.CollectionOrder
import com.teltedor.model.ShareInfo
import com.teltedor.model.TbOrderInvite
import com.teltedor.model.domain.Remarks
import com.teltedor.model.params.HitchCreateOrderParams
import com.teltedor.network.HttpConfig

class HitchRate(val startFee: Double, val perKm: Double, val seatFactors: List<Double>, val exclusiveFactor: Double)

class Trip(
    val id: String, val driverId: String, val startCity: String, val startCityName: String, val startLocation: String,
    val startPoint: String, val endCity: String, val endCityName: String, val endLocation: String, val endPoint: String,
    val startHours: Double, val endHours: Double, val seats: Int
)

class Invite(val id: String, val orderId: String, val tripId: String, val byDriver: Boolean, var status: String)

class HitchArea(private val s: AppServer) {
    private val base = System.currentTimeMillis()
    val trips: List<Trip> = s.seed("hitch_trips.json")
    private val invites = mutableListOf<Invite>()
    private val collected = HashMap<String, MutableSet<String>>()   // userId -> order ids
    private val bargainEnd = HashMap<String, Long>()

    private fun trip(id: String?) = trips.firstOrNull { it.id == id } ?: throw Fail("行程不存在")
    private fun driverOf(t: Trip) = s.orders.drivers.first { it.id == t.driverId }
    private fun tripStart(t: Trip) = base + (t.startHours * 3600_000).toLong()
    private fun tripEnd(t: Trip) = base + (t.endHours * 3600_000).toLong()
    private fun seatsLeft(t: Trip) = t.seats - s.orders.all.values.filter { it.info.driverOrderId == t.id && it.status in 200..399 }
        .sumOf { it.info.passengerNum ?: 1 }

    /** A whole car (包车): orderType 2, which the app sets for more than 5 people (its quote always asks type "1"). */
    fun fee(start: String?, end: String?, passengers: Int, type: String?): Double {
        val r = s.express.rates.hitch
        val f = (r.startFee + r.perKm * drive(start, end).meters / 1000) * r.seatFactors[(passengers - 1).coerceIn(0, r.seatFactors.size - 1)]
        return (if (type == "2" || passengers > 5) f * r.exclusiveFactor else f).money()
    }

    /** Share (0-100) of the trip's route in common with the order, from the detour the order adds. */
    private fun percentage(t: Trip, o: OrderInfo): Int {
        val direct = meters(t.startPoint.lngLat(), t.endPoint.lngLat())
        val via = meters(t.startPoint.lngLat(), o.startPoint.lngLat()) + meters(o.startPoint.lngLat(), o.endPoint.lngLat()) +
            meters(o.endPoint.lngLat(), t.endPoint.lngLat())
        return (100 - (via - direct) / direct * 100).toInt().coerceIn(0, 100)
    }

    private fun matches(o: Order) = trips.filter { t ->
        percentage(t, o.info) >= 50 && seatsLeft(t) >= (o.info.passengerNum ?: 1) &&
            tripStart(t) <= (o.info.endPretime ?: o.info.startPretime) && tripEnd(t) >= o.info.startPretime
    }

    private fun tripInfo(t: Trip, o: Order): OrderInfo {
        val d = driverOf(t)
        return OrderInfo(t.id, businessId = "1", orderStatus = 100, startPretime = tripStart(t), endPretime = tripEnd(t),
            startCity = t.startCity, endCity = t.endCity, startCityName = t.startCityName, endCityName = t.endCityName,
            startLocation = t.startLocation, endLocation = t.endLocation, startPoint = t.startPoint, endPoint = t.endPoint,
            driverId = d.id, driverName = d.name, headUrl = d.headUrl, driverLevel = d.level, vehicleColor = d.vehicleColor,
            brand = d.brand, series = d.series, passengerNum = seatsLeft(t), percentage = percentage(t, o.info),
            startLocationMileage = meters(t.startPoint.lngLat(), o.info.startPoint.lngLat()).toInt().toDouble(),
            endLocationMileage = meters(t.endPoint.lngLat(), o.info.endPoint.lngLat()).toInt().toDouble(),
            orderFee = o.info.orderFee, discountFee = o.info.discountFee, driverOrderId = t.id,
            userStartPoint = o.info.startPoint, userEndPoint = o.info.endPoint)
    }

    private fun listInfo(i: Invite): OrderListInfo {
        val t = trip(i.tripId)
        val o = s.orders.all.getValue(i.orderId)
        val d = driverOf(t)
        return OrderListInfo(i.id, i.orderId, t.id, i.status, t.startCityName, t.startLocation, t.endCityName, t.endLocation,
            d.headUrl, d.name, d.level, seatsLeft(t), o.info.orderFee, percentage(t, o.info), d.vehicleColor, d.brand, d.series,
            o.info.discountFee, tripEnd(t))
    }

    /** A driver of the trip takes the order. */
    private fun take(o: Order, t: Trip, text: String) {
        if (o.status != 100) throw Fail("订单已被接单或已取消")
        if (seatsLeft(t) < (o.info.passengerNum ?: 1)) throw Fail("车主座位不足")
        s.orders.assign(o, driverOf(t))
        o.info = o.info.copy(driverOrderId = t.id)
        invites.filter { it.orderId == o.info.id && it.status == "0" && it.tripId != t.id }.forEach { it.status = "3" }
        s.orders.set(o, 200, text)
    }

    /** /control/driver with invite=send|accept|reject: the trip's driver invites, or answers the passenger. */
    fun control(r: Req): Any? = r.run {
        val action = s("invite") ?: return null
        val o = s.orders.all[need("orderId")]?.takeIf { it.info.businessId == "1" } ?: throw Fail("订单不存在")
        val t = trip(s("driverOrderId"))
        when (action) {
            "send" -> {
                invites.add(Invite("I${invites.size + 1}", o.info.id, t.id, true, "0"))
                s.orders.notify(o, "收到一条新的邀请")
            }
            "accept", "reject" -> {
                val i = invites.lastOrNull { it.orderId == o.info.id && it.tripId == t.id && !it.byDriver && it.status == "0" }
                    ?: throw Fail("乘客未邀请该车主")
                if (action == "accept") take(o, t, "已有司机接受邀请") else s.orders.notify(o, "司机婉拒了您的邀请")
                i.status = if (action == "accept") "1" else "2"
            }
            else -> throw Fail("invite 应为 send、accept 或 reject")
        }
        o.info
    }

    private fun hitchOrder(u: User, id: String?) = s.orders.mine(u, id).takeIf { it.info.businessId == "1" } ?: throw Fail("订单不存在")

    private fun share(title: String, content: String, page: String) =
        ShareInfo(title, content, HttpConfig.BASE_H5_URL + page, null)

    init {
        s.on("hitchIsOperate") { if (!s.home.opened(s("adCode"), "1")) throw Fail("当前城市暂未开通服务"); null }
        s.on("selectHitchedPrice") {
            val fee = fee(s("startPoint"), s("endPoint"), i("passengerNum") ?: 1, s("type"))
            EstimatedPrice(s.auth.userOf(token)?.let { s.home.best(it, "1", fee)?.second } ?: 0.0, fee)
        }
        s.on("hitchOrderRemark") { s.settings.remarks["hitch"].orEmpty().map { Remarks(it) } }
        s.on("hitchCreateOrder") {
            val p = body<HitchCreateOrderParams>()
            val u = user
            if (!s.home.opened(p.startCity, "1")) throw Fail("当前城市暂未开通服务")
            if (p.startPretime == null) throw Fail("请选择时间")
            if (s.orders.of(u).any { it.info.businessId == "1" && it.unfinished }) throw Fail("您有未完成的顺风车订单")
            val type = if (p.orderType == 2) "2" else "1"
            val fee = fee(p.startPoint, p.endPoint, p.passengerNum, type)
            val best = s.home.best(u, "1", fee)
            s.orders.create(u) { id ->
                best?.first?.usedBy = id
                OrderInfo(id, businessId = "1", orderStatus = 100, tradeStatus = 0, orderType = p.orderType,
                    startPretime = p.startPretime!!, endPretime = p.endPretime ?: p.startPretime, createTime = System.currentTimeMillis(),
                    startCity = p.startCity, endCity = p.endCity, startArea = p.startArea, endArea = p.endArea,
                    startCityName = s.home.city(p.startCity)?.name, endCityName = s.home.city(p.endCity)?.name,
                    startLocation = p.startLocation, endLocation = p.endLocation, startPoint = p.startPoint, endPoint = p.endPoint,
                    passengerNum = p.passengerNum, remark = p.remark, orderFee = (fee - (best?.second ?: 0.0)).money(),
                    totalFee = "%.2f".format(fee), deductFee = best?.second ?: 0.0, discountFee = best?.second ?: 0.0,
                    thankFee = "0", collectionStatus = 2, payType = 1)
            }
        }
        s.on("hitchOrderDetail") {
            val o = hitchOrder(user, s("orderId"))
            val c = if (o.info.id in collected[o.userId].orEmpty()) 1 else 2
            o.info = o.info.copy(collectionStatus = c)
            o.wrap()
        }
        s.on("hitchUnfinishOrder") { s.orders.of(user).filter { it.info.businessId == "1" && it.unfinished }.maxByOrNull { it.info.createTime ?: 0 }?.info }
        s.on("hitchCancelOrder") { val p = body<OrderCancel>(); s.orders.cancel(hitchOrder(user, p.orderId), p.reason) }
        s.on("hitchUpCar") {
            val o = hitchOrder(user, body<OrderState>().orderId)
            if (o.status !in 200..210) throw Fail("当前状态不能确认上车")
            s.orders.set(o, 220, "乘客已上车")
        }
        s.on("hitchEndTravel") {
            val o = hitchOrder(user, body<OrderState>().orderId)
            if (o.status != 220) throw Fail("行程未开始")
            o.info = o.info.copy(endPretime = System.currentTimeMillis())
            s.orders.set(o, 400, "已到达目的地")
        }
        s.on("hitchAddOrderThankFee") {
            val o = hitchOrder(user, s("orderId"))
            val fee = need("thankFee").toDoubleOrNull()?.takeIf { it >= 0 && it <= 200 } ?: throw Fail("请选择或输入金额")
            if (o.status != 100) throw Fail("车主已接单，无法添加感谢费")
            val thank = (o.info.thankFee?.toDoubleOrNull() ?: 0.0) + fee
            o.info = o.info.copy(thankFee = "%.0f".format(thank), orderFee = ((o.info.totalFee?.toDouble() ?: 0.0) + thank - (o.info.deductFee ?: 0.0)).money())
            null
        }
        s.on("hitchDriverOrderList") { val o = hitchOrder(user, s("orderId")); matches(o).map { tripInfo(it, o) }.sortedByDescending { it.percentage } }
        s.on("hitchInviteDriverDetail") { val o = hitchOrder(user, s("orderId")); tripInfo(trip(s("driverOrderId")), o) }
        s.on("hitchSelectInviteList") {
            val o = hitchOrder(user, s("orderId"))
            val mine = invites.filter { it.orderId == o.info.id }
            InviteListInfo(mine.filter { !it.byDriver }.map(::listInfo), mine.filter { it.byDriver }.map(::listInfo))
        }
        s.on("hitchInviteDriver") {
            val p = body<TbOrderInvite>()
            val o = hitchOrder(user, p.orderId)
            val t = trip(p.driverOrderId)
            if (o.status != 100) throw Fail("订单已被接单或已取消")
            if (invites.any { it.orderId == o.info.id && it.tripId == t.id && !it.byDriver && it.status == "0" }) throw Fail("已邀请该车主，请等待车主接单")
            invites.add(Invite("I${invites.size + 1}", o.info.id, t.id, false, "0"))
            s.say("hitch: order ${o.info.id} invites trip ${t.id}")
            null
        }
        s.on("hitchAcceptInvite") {
            val p = body<TbOrderInvite>()
            val i = invites.firstOrNull { it.id == p.id && it.byDriver } ?: throw Fail("邀请不存在")
            val o = hitchOrder(user, i.orderId)
            if (i.status != "0") throw Fail("邀请已失效")
            take(o, trip(i.tripId), "已接受车主邀请")
            i.status = "1"
            null
        }
        s.on("hitchRejectInvite") {
            val p = body<TbOrderInvite>()
            val i = invites.firstOrNull { it.id == p.id && it.byDriver } ?: throw Fail("邀请不存在")
            hitchOrder(user, i.orderId)
            i.status = "2"
            null
        }
        s.on("hitchStarList") { s.settings.hitchStars }
        s.on("hitchLabelList") { s.settings.remarks["hitchLabels"].orEmpty() }
        s.on("hitchCollectionOrderList") {
            val u = user
            collected[u.id].orEmpty().mapNotNull { s.orders.all[it]?.info?.copy(collectionStatus = 1) }
        }
        s.on("hitchCollectionOrder") {
            val p = body<CollectionOrder>()
            val o = hitchOrder(user, p.orderId)
            val set = collected.getOrPut(o.userId) { LinkedHashSet() }
            if (p.collectionStatus == 1) set.add(o.info.id) else set.remove(o.info.id)
            null
        }
        s.on("getIfBargain") { bargain(hitchOrder(user, s("orderId"))) }
        s.on("bargainDetails") { bargain(hitchOrder(user, s("orderId"))) }
        s.on("updateOrderTime") { val o = hitchOrder(user, s("orderId")); bargainEnd[o.info.id] = System.currentTimeMillis(); null }
        s.on("hitchShareOrder") { val o = hitchOrder(user, s("orderId")); share("一起拼车吧", "${o.info.startLocation} → ${o.info.endLocation}", "share/invite?orderId=${o.info.id}") }
        s.on("hitchSecureShareOrder") { val o = hitchOrder(user, s("orderId")); share("我的行程", "我正在乘坐${o.info.brand ?: ""}${o.info.series ?: ""}，${o.info.startLocation} → ${o.info.endLocation}", "share/trip?orderId=${o.info.id}") }
        s.on("shareOrderSeekDriver") { val o = hitchOrder(user, s("orderId")); share("帮我砍价找车主", "${o.info.startLocation} → ${o.info.endLocation}，一口价${o.info.orderFee}元", "share/bargain?orderId=${o.info.id}") }
    }

    /** Friends cut the fare within the bargain window; none can here (the WeChat page), so the cut stays 0. */
    private fun bargain(o: Order): BargainInfo {
        val end = bargainEnd[o.info.id] ?: ((o.info.createTime ?: 0) + s.settings.bargainMinutes * 60_000L)
        val left = ((end - System.currentTimeMillis()) / 1000).coerceAtLeast(0).toInt()
        val fee = o.info.orderFee ?: 0.0
        return BargainInfo(left, (fee * s.settings.bargainRate).money(), 0.0, fee, emptyList(), s.welfare.texts.bargainRule,
            if (left > 0 && o.status == 100) 2 else 4)
    }
}
