/*
 * Working replacement for the intercity (城际) calls of the app's server: fences (point in polygon) and
 * routes between them (stubs/data/server/fences.json), carpool / whole-car / goods prices from the
 * driving route and the car types' rates less the user's best coupon, and the orders made from them.
 */
package stubs.server

import com.teltedor.model.CarTypeInfo
import com.teltedor.model.ExpressCarInfo
import com.teltedor.model.FenceInfo
import com.teltedor.model.HotFenceInfo
import com.teltedor.model.InterCityCityInfo
import com.teltedor.model.IntercityConfigInfo
import com.teltedor.model.IntercityHotRouteInfo
import com.teltedor.model.OrderInfo
import com.teltedor.model.domain.Remarks
import com.teltedor.model.params.CarType
import com.teltedor.model.params.IntercityGoodsCreateOrderParams
import com.teltedor.model.params.IntercityPersonCreateOrderParams
import kotlin.math.abs

class IntercityRate(
    val carTypeId: Int, val carTypeName: String, val carImg: String?, val seatPerKm: Double, val wholePerKm: Double,
    val smallGoodsPerKm: Double, val bigGoodsPerKm: Double, val minFee: Double
)

class Fence(val id: String, val cityCode: String, val cityName: String, val fenceName: String, val shape: String, val sitePoint: String)

class Route(
    val id: Int, val startFenceId: String, val endFenceId: String, val carpoolOperationStartTime: String,
    val carpoolOperationEndTime: String, val sendAfterMin: Int, val maxSeatNum: Int, val hot: Boolean
)

class Fences(val fences: List<Fence>, val routes: List<Route>)

class IntercityArea(private val s: AppServer) {
    private val seed: Fences = s.seed("fences.json")
    private val rates get() = s.express.rates.intercity

    private fun fence(id: String?) = seed.fences.firstOrNull { it.id == id } ?: throw Fail("围栏不存在")
    private fun route(id: Int?) = seed.routes.firstOrNull { it.id == id } ?: throw Fail("暂无路线")
    private fun info(f: Fence) = FenceInfo(f.id, f.fenceName, f.shape, f.sitePoint, f.sitePoint, f.sitePoint)
    private fun byCity(fs: List<Fence>) = ArrayList(fs.groupBy { it.cityName }.map { (c, l) -> InterCityCityInfo(c, l.map(::info)) })
    private fun km(start: String?, end: String?) = drive(start, end).meters / 1000

    private fun fee(perKm: Double, km: Double, min: Double) = (perKm * km).coerceAtLeast(min).money()

    /** Checks that both points lie in the route's fences. */
    private fun onRoute(routeId: Int?, start: String?, end: String?): Route {
        val r = route(routeId)
        if (!inPolygon(start.lngLat(), fence(r.startFenceId).shape)) throw Fail("起点不在运营范围")
        if (!inPolygon(end.lngLat(), fence(r.endFenceId).shape)) throw Fail("终点不在运营范围")
        return r
    }

    private fun minus(u: User?, fee: Double) = (fee - (u?.let { s.home.best(it, "2", fee)?.second } ?: 0.0)).money()

    private fun create(u: User, r: Route, type: Int, fee: Double, carTypes: List<CarType>, passengers: Int, remark: String?,
                       start: String?, end: String?, startLocation: String?, endLocation: String?, startPretime: Long?, endPretime: Long?): String {
        if (s.orders.of(u).any { it.info.businessId == "2" && it.unfinished && it.status < 300 }) throw Fail("您有未完成的城际订单")
        if (startPretime == null) throw Fail("请选择出发时间")
        val best = s.home.best(u, "2", fee)
        val sf = fence(r.startFenceId)
        val ef = fence(r.endFenceId)
        return s.orders.create(u) { id ->
            best?.first?.usedBy = id
            OrderInfo(id, businessId = "2", orderStatus = 100, tradeStatus = 0, orderType = type, routeId = r.id.toString(),
                startPretime = startPretime, endPretime = endPretime, createTime = System.currentTimeMillis(),
                startCity = sf.cityCode, endCity = ef.cityCode, startCityName = sf.cityName, endCityName = ef.cityName,
                startLocation = startLocation, endLocation = endLocation, startPoint = start, endPoint = end,
                passengerNum = passengers, remark = remark, totalFee = "%.2f".format(fee), orderFee = (fee - (best?.second ?: 0.0)).money(),
                deductFee = best?.second ?: 0.0, discountFee = best?.second ?: 0.0, payType = 1, carTypes = carTypes.map { t ->
                    val r = rates.first { it.carTypeId == t.carTypeId }
                    ExpressCarInfo(r.carTypeId, r.carTypeName, r.carImg, "%.2f".format(t.deductFee), "%.2f".format(t.deductFee),
                        null, null, null, null, null, "2", null, null, null)
                })
        }
    }

    init {
        s.on("intercityPointInFences") {
            val p = need("point").lngLat()
            val code = s.home.city(s("startCityCode"))?.cityCode
            seed.fences.firstOrNull { it.cityCode == code && inPolygon(p, it.shape) }?.let(::info) ?: throw Fail("当前位置不在运营范围")
        }
        s.on("intercityHotRoutes") {
            val code = s.home.city(s("startCityCode"))?.cityCode
            val list = seed.routes.filter { r -> s("startFenceId")?.let { r.startFenceId == it } ?: (fence(r.startFenceId).cityCode == code) }
                .sortedByDescending { it.hot }.map { r ->
                    val a = fence(r.startFenceId)
                    val b = fence(r.endFenceId)
                    HotFenceInfo(a.id, a.fenceName, a.shape, a.sitePoint, b.id, b.fenceName, b.shape, b.sitePoint)
                }
            IntercityHotRouteInfo(list)
        }
        s.on("intercityFenceList") {
            val from = s("fenceId")
            if (s("startCity") == null || from == null) byCity(seed.routes.map { fence(it.startFenceId) }.distinct())
            else byCity(seed.routes.filter { it.startFenceId == from }.map { fence(it.endFenceId) }.distinct())
        }
        s.on("intercityPersonRouteConfig") {
            val r = seed.routes.firstOrNull { it.startFenceId == s("startFenceId") && it.endFenceId == s("endFenceId") } ?: throw Fail("暂无路线")
            IntercityConfigInfo(r.id, r.carpoolOperationStartTime, r.carpoolOperationEndTime, r.sendAfterMin, r.maxSeatNum)
        }
        s.on("intercityFuturePrices") {
            val r = onRoute(i("routeId"), s("startPoint"), s("endPoint"))
            val seats = (i("seatNum") ?: 1).coerceIn(1, r.maxSeatNum)
            val km = km(s("startPoint"), s("endPoint"))
            val u = s.auth.userOf(token)
            rates.map { c ->
                val pool = fee(c.seatPerKm, km, c.minFee) * seats
                val all = fee(c.wholePerKm, km, c.minFee)
                CarTypeInfo(c.carTypeId, c.carTypeName, c.carImg, "%.2f".format(all), "%.2f".format(pool), minus(u, all), minus(u, pool),
                    null, null, null, null)
            }
        }
        s.on("intercityGoodsFuturePrices") {
            onRoute(i("routeId"), s("startPoint"), s("endPoint"))
            val km = km(s("startPoint"), s("endPoint"))
            val u = s.auth.userOf(token)
            rates.take(1).map { c ->
                val small = fee(c.smallGoodsPerKm, km, c.minFee)
                val big = fee(c.bigGoodsPerKm, km, c.minFee)
                CarTypeInfo(c.carTypeId, c.carTypeName, c.carImg, null, null, null, null, "%.2f".format(small), "%.2f".format(big),
                    minus(u, small), minus(u, big))
            }
        }
        s.on("intercityPersonRemarks") { s.settings.remarks["intercityPerson"].orEmpty().map { Remarks(it) } }
        s.on("intercityGoodsType") { ArrayList(s.settings.remarks["goodsTypes"].orEmpty().map { Remarks(it) }) }
        s.on("intercityGoodsRemarks") { s.settings.remarks["goodsRemarks"].orEmpty().map { Remarks(it) } }
        s.on("intercityPersonCreateOrder") {
            val p = body<IntercityPersonCreateOrderParams>()
            val u = user
            val r = onRoute(p.routeId, p.startPoint, p.endPoint)
            if (p.passengerNum !in 1..r.maxSeatNum) throw Fail("选择乘车人数")
            val km = km(p.startPoint, p.endPoint)
            val chosen = p.carTypes.orEmpty().mapNotNull { t -> rates.firstOrNull { it.carTypeId == t.carTypeId } }
            if (chosen.isEmpty()) throw Fail("请选择用车类型")
            val fees = chosen.map { c -> if (p.orderType == 2) fee(c.wholePerKm, km, c.minFee) else fee(c.seatPerKm, km, c.minFee) * p.passengerNum }
            create(u, r, p.orderType, fees.min(), chosen.mapIndexed { k, c -> CarType(c.carTypeId, minus(u, fees[k])) }, p.passengerNum,
                p.remark, p.startPoint, p.endPoint, p.startLocation, p.endLocation, p.startPretime, p.endPretime)
        }
        s.on("intercityGoodsCreateOrder") {
            val p = body<IntercityGoodsCreateOrderParams>()
            val u = user
            val r = onRoute(p.routeId, p.startPoint, p.endPoint)
            if (p.goodsType.isNullOrEmpty()) throw Fail("请选择寄件类型")
            val c = rates.first()
            val km = km(p.startPoint, p.endPoint)
            val small = fee(c.smallGoodsPerKm, km, c.minFee)
            val big = fee(c.bigGoodsPerKm, km, c.minFee)
            val asked = p.carTypes?.firstOrNull()?.deductFee ?: minus(u, small)
            val fee = if (abs(minus(u, big) - asked) < abs(minus(u, small) - asked)) big else small
            create(u, r, p.orderType, fee, listOf(CarType(c.carTypeId, minus(u, fee))), p.goodsNum ?: 1,
                listOfNotNull(p.goodsType, p.remark).joinToString("，"), p.startPoint, p.endPoint, p.startLocation, p.endLocation,
                p.startPretime ?: System.currentTimeMillis(), p.endPretime)
        }
        s.on("intercityOrderDetail") { s.orders.mine(user, s("orderId")).wrap() }
        s.on("intercityUnOrder") { s.orders.of(user).filter { it.info.businessId == "2" && it.unfinished }.maxByOrNull { it.info.createTime ?: 0 }?.info }
    }
}
