/*
 * Working replacement for the express (快车) calls of the app's server: operating scope (the city's
 * scope polygon), airports, prices per car type from the driving route and the car type's rates
 * (stubs/data/server/car_types.json) less the user's best coupon, and the orders made from them.
 */
package stubs.server

import com.teltedor.model.AirPortInfo
import com.teltedor.model.ExpressCarInfo
import com.teltedor.model.OrderInfo
import com.teltedor.model.params.AddOrderCarTypeParams
import com.teltedor.model.params.ExpressCreateOrderParams

class ExpressRate(val carTypeId: Int, val carTypeName: String, val carImg: String?, val startFee: Double, val perKm: Double, val perMin: Double)

class CarTypes(val express: List<ExpressRate>, val intercity: List<IntercityRate>, val hitch: HitchRate)

class ExpressArea(private val s: AppServer) {
    val rates: CarTypes = s.seed("car_types.json")
    private val airports: List<AirPortInfo> = s.seed("airports.json")

    fun inScope(adCode: String?, point: String?): City {
        val c = s.home.city(adCode)?.takeIf { "4" in it.businesses } ?: throw Fail("当前城市暂未开通服务")
        if (!inPolygon(point.lngLat(), c.scope)) throw Fail("当前位置不在服务范围内")
        return c
    }

    /**
     * For example, startFee 10, perKm 2 and perMin 0.5 over 5000 m and 12 min give 10 + 10 + 6 =
     * 26 before money() rounds it.
     */
    fun fee(r: ExpressRate, d: Drive) = (r.startFee + r.perKm * d.meters / 1000 + r.perMin * d.minutes).money()

    private fun prices(u: User?, cityCode: String?, start: String?, end: String?): List<ExpressCarInfo> {
        inScope(cityCode, start)
        val d = drive(start, end)
        return rates.express.map { r ->
            val fee = fee(r, d)
            val best = u?.let { s.home.best(it, "4", fee) }
            val price = (fee - (best?.second ?: 0.0)).money()
            ExpressCarInfo(r.carTypeId, r.carTypeName, r.carImg, "%.2f".format(price), "%.2f".format(price), best?.first?.id,
                best?.second ?: 0.0, best?.first?.info?.subtractMoney, best?.second ?: 0.0, "%.2f".format(fee), "4",
                d.line, (d.meters / 100).toInt() / 10.0, d.minutes.toInt().toDouble())
        }
    }

    private fun car(r: ExpressRate, fee: Double) = ExpressCarInfo(r.carTypeId, r.carTypeName, r.carImg, "%.2f".format(fee),
        "%.2f".format(fee), null, null, null, null, "%.2f".format(fee), "4", null, null, null)

    /** The accepting driver's car type sets the fare. */
    fun accepted(o: Order) {
        val r = rates.express.firstOrNull { it.carTypeId == o.driver?.carTypeId } ?: return
        val fee = fee(r, drive(o.info.startPoint, o.info.endPoint))
        o.info = o.info.copy(totalFee = "%.2f".format(fee), orderFee = (fee - (o.info.deductFee ?: 0.0)).coerceAtLeast(0.0).money())
    }

    init {
        s.on("isOperateScope") { inScope(s("adCode"), s("point")); null }
        s.on("airPortList") { airports }
        s.on("futurePrices") { prices(s.auth.userOf(token), s("cityCode"), s("startPoint"), s("endPoint")) }
        s.on("expressCreateOrder") {
            val p = body<ExpressCreateOrderParams>()
            val u = user
            val city = inScope(p.startCity, p.startPoint)
            val types = p.carTypes.orEmpty().filter { t -> rates.express.any { it.carTypeId == t.carTypeId } }
            if (types.isEmpty()) throw Fail("请选择用车类型")
            if (p.proxy == 1 && p.orderContacts?.phone.isNullOrEmpty()) throw Fail("请输入乘车人")
            if (s.orders.of(u).any { it.unfinished && it.info.businessId == "4" && it.status < 310 && (it.info.pretype ?: 1) == 1 })
                throw Fail("您有进行中的订单")
            val d = drive(p.startPoint, p.endPoint)
            val fees = types.associate { t -> t.carTypeId to fee(rates.express.first { it.carTypeId == t.carTypeId }, d) }
            val ticket = types.firstNotNullOfOrNull { t -> t.ticketId?.let { id -> s.home.couponsOf(u).firstOrNull { it.id == id } } }
            // The coupon is weighed against the cheapest chosen car type's fee, and the order's
            // total is that same minimum. accepted() later re-prices the order with the driver's
            // car type but keeps this deduction.
            val deduct = ticket?.let { c -> s.home.deduction(c, "4", fees.values.min()) } ?: 0.0
            val now = System.currentTimeMillis()
            s.orders.create(u) { id ->
                ticket?.usedBy = id
                OrderInfo(id, businessId = "4", sysName = "快车", orderStatus = 100, tradeStatus = 0, payType = 1, orderType = p.orderType, pretype = p.pretype,
                    startPretime = p.startPretime ?: now, createTime = now, startCity = p.startCity, endCity = p.endCity,
                    startCityName = city.name, endCityName = s.home.city(p.endCity)?.name, startLocation = p.startLocation,
                    endLocation = p.endLocation, startPoint = p.startPoint, endPoint = p.endPoint,
                    totalFee = "%.2f".format(fees.values.min()), orderFee = (fees.values.min() - deduct).money(),
                    deductFee = deduct, discountFee = deduct, carTypes = types.map { t -> car(rates.express.first { it.carTypeId == t.carTypeId }, fees.getValue(t.carTypeId)) })
            }.also { if (p.proxy == 1) s.orders.all.getValue(it).contact = p.orderContacts?.phone }
        }
        s.on("expressOrderDetail") { s.orders.mine(user, s("orderId")).wrap() }
        s.on("expressAddOrderCarType") {
            val list = body<List<AddOrderCarTypeParams>>()
            val o = s.orders.mine(user, list.firstOrNull()?.orderId)
            if (o.status != 100) throw Fail("司机已接单，无法追加车型")
            val added = list.mapNotNull { a -> rates.express.firstOrNull { it.carTypeId == a.carTypeId } }
                .filter { r -> o.info.carTypes.orEmpty().none { it.carTypeId == r.carTypeId } }
            if (added.isEmpty()) throw Fail("请选择追加类型")
            val d = drive(o.info.startPoint, o.info.endPoint)
            o.info = o.info.copy(carTypes = o.info.carTypes.orEmpty() + added.map { car(it, fee(it, d)) })
            null
        }
    }
}
