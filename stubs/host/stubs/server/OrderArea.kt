/*
 * Working replacement for the order calls common to every business of the app's server (history,
 * unfinished, cancel, score, driver track, call number, alarm, nearby cars), plus the driver side:
 * drivers are another app commanded by a dispatch server, which can't be had, so POST /control/driver
 * (and driver(...) for test code) plays it. Every change is handed to the socket replacement as event
 * 200 (status) or 300 (position). Payment (China UMS) never happens here: only test code calls markPaid.
 */
package stubs.server

import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.RouteSearch
import com.teltedor.model.CancelReason
import com.teltedor.model.CarInfo
import com.teltedor.model.DriverPointInfo
import com.teltedor.model.NearDriverInfo
import com.teltedor.model.OrderInfo
import com.teltedor.model.OrderInfoWrap
import com.teltedor.model.OrderScore
import com.teltedor.model.params.OrderScoreParams
import com.teltedor.model.params.OrderTravelParams
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class Driver(
    val id: String, val name: String, val phone: String, val headUrl: String?, val level: String?,
    val plateNo: String, val vehicleColor: String, val brand: String, val series: String,
    val carTypeId: Int, val cityCode: String, var lng: Double, var lat: Double, var angle: Float = 0f
)

class Order(var info: OrderInfo, val userId: String) {
    var driver: Driver? = null
    var score: OrderScore? = null
    val track = mutableListOf<DriverPointInfo>()
    var cancelReason: String? = null
    var invoiced = false
    /** 代叫: the passenger's phone. */
    var contact: String? = null
    val status get() = info.orderStatus ?: 0
    val unfinished get() = status < 400 && !(status == 310 && info.tradeStatus == 1)
    fun wrap() = OrderInfoWrap(info, driver?.let { CarInfo(it.plateNo, it.vehicleColor, it.brand, it.series) }, score)
}

class OrderArea(private val s: AppServer) {
    val all = LinkedHashMap<String, Order>()
    val drivers: List<Driver> = s.seed("drivers.json")
    private var nextId = 1000
    val alarms = mutableListOf<String>()

    fun of(u: User) = all.values.filter { it.userId == u.id }

    /** The order of this user, or a failure. */
    fun mine(u: User, id: String?): Order = all[id ?: ""]?.takeIf { it.userId == u.id } ?: throw Fail("订单不存在")

    /** Stores a new order (status 100 unless given) and returns its id. */
    fun create(u: User, info: (String) -> OrderInfo): String {
        val id = (++nextId).toString()
        all[id] = Order(info(id), u.id)
        s.say("order $id created: ${all[id]!!.info.businessId} by user ${u.id}")
        return id
    }

    /** Sets the status and tells the user's socket; answers nothing (null). */
    fun set(o: Order, status: Int, info: String? = null): Any? {
        o.info = o.info.copy(orderStatus = status)
        if (status == 500) s.home.release(o.info.id)
        s.say("order ${o.info.id} -> $status")
        notify(o, info ?: statusText[status] ?: "订单状态已更新")
        return null
    }

    fun notify(o: Order, info: String) = s.push(o.userId, s.gson.toJson(mapOf("event" to 200,
        "body" to mapOf("businessId" to o.info.businessId, "orderId" to o.info.id, "info" to info))))

    private val statusText = mapOf(
        200 to "司机已接单", 210 to "司机正在赶来", 220 to "司机已到达上车点", 300 to "行程已开始", 301 to "行程已开始",
        310 to "行程已结束，请支付", 400 to "订单已完成", 500 to "订单已取消"
    )

    /** Test code only: the payment (China UMS) succeeded. */
    fun markPaid(orderId: String) = synchronized(s) {
        val o = all[orderId] ?: throw Fail("订单不存在")
        o.info = o.info.copy(tradeStatus = 1)
        set(o, if (o.status == 310) 400 else o.status, "支付成功")
    }

    /** The driver side: accept (200/210), arrive 220, start 300, end 310/400, cancel 500; a position (lat,lng). */
    fun driver(orderId: String, status: Int? = null, lat: Double? = null, lng: Double? = null, driverId: String? = null, info: String? = null): OrderInfo = synchronized(s) {
        val o = all[orderId] ?: throw Fail("订单不存在")
        if (status != null) {
            if (status !in statusText) throw Fail("无效状态$status")
            if (status in 200..310 && o.driver == null) {
                val start = o.info.startPoint.lngLat()
                val d = driverId?.let { id -> drivers.first { it.id == id } }
                    ?: drivers.filter { dr -> all.values.none { it.driver === dr && it.unfinished } }
                        .filter { dr -> o.info.businessId != "4" || o.info.carTypes.orEmpty().any { it.carTypeId == dr.carTypeId } }
                        .minByOrNull { meters(start, it.lng to it.lat) } ?: throw Fail("暂无空闲司机")
                assign(o, d)
            }
            if (status == 310 || status == 400) o.info = o.info.copy(endPretime = System.currentTimeMillis(),
                tradeStatus = o.info.tradeStatus ?: 0)
            set(o, status, info)
        }
        if (lat != null && lng != null) {
            val d = o.driver ?: throw Fail("司机未接单")
            if (d.lat != lat || d.lng != lng) d.angle = bearing(d.lng to d.lat, lng to lat)
            d.lat = lat; d.lng = lng
            if (o.status in 210..310) o.track.add(DriverPointInfo(lng, lat))
            s.push(o.userId, s.gson.toJson(mapOf("event" to 300, "body" to mapOf("businessId" to o.info.businessId,
                "orderId" to orderId, "latitude" to lat, "longitude" to lng, "angle" to d.angle, "pushTime" to System.currentTimeMillis()))))
        }
        o.info
    }

    fun assign(o: Order, d: Driver) {
        o.driver = d
        o.info = o.info.copy(driverId = d.id, driverName = d.name, driverPhone = d.phone, headUrl = d.headUrl,
            driverLevel = d.level, vehicleColor = d.vehicleColor, brand = d.brand, series = d.series)
        if (o.info.businessId == "4") s.express.accepted(o)
    }

    /** POST /control/driver?orderId=&status=&lat=&lng=&driverId=&info= */
    fun control(r: Req): Any? = r.run {
        s.hitch.control(this) ?: driver(need("orderId"), i("status"), s("lat")?.toDouble(), s("lng")?.toDouble(), s("driverId"), s("info"))
    }

    init {
        s.on("orderList") {
            val size = (i("size") ?: 10).coerceAtLeast(1)
            of(user).sortedByDescending { it.info.createTime }.drop(((i("page") ?: 1) - 1).coerceAtLeast(0) * size).take(size).map { it.info }
        }
        s.on("unFinishOrderList") { of(user).filter { it.unfinished && it.status > 0 }.map { it.info } }
        s.on("userUnfinishOrder") { of(user).any { it.unfinished && it.status > 0 } }
        s.on("driverPoint") { mine(user, s("orderId")).track }
        s.on("orderCall") { mine(user, s("orderId")).driver?.phone ?: throw Fail("司机未接单") }
        s.on("cancelReasons") { s.settings.cancelReasons[s("businessId")].orEmpty().mapIndexed { k, r -> CancelReason((k + 1).toString(), r) } }
        s.on("cancelOrder") {
            val p = body<OrderTravelParams>()
            cancel(mine(user, p.orderId), p.reason)
        }
        s.on("orderScore") {
            val p = body<OrderScoreParams>()
            val o = mine(user, p.orderId)
            if (o.status != 400 && !(o.status == 310 && o.info.tradeStatus == 1)) throw Fail("订单未完成，暂不能评价")
            if (o.score != null) throw Fail("您已评价过该订单")
            if (p.score !in 1..5) throw Fail("请选择评分")
            o.score = OrderScore(p.score, p.comment)
            o.info = o.info.copy(scoreFlag = true)
            null
        }
        s.on("serviceTelPhone") { s.settings.serviceTel[s("routeId") ?: ""] ?: s.settings.serviceTel[""] }
        s.on("insertAlarmRecord") {
            val line = "alarm by user ${user.id}: order=${s("orderId")} at ${s("address")} (${s("point")})"
            alarms.add(line); s.say(line); null
        }
        s.on("nearbyDrivers") {
            val at = need("point").lngLat()
            drivers.filter { dr -> all.values.none { it.driver === dr && it.unfinished } }
                .map { it to meters(at, it.lng to it.lat) }.filter { it.second < 5000 }.sortedBy { it.second }
                .map { (d, m) -> NearDriverInfo("%.1f".format(m / 1000), d.lng, d.angle, d.id.toInt(), d.lat, System.currentTimeMillis()) }
        }
    }

    /** Passenger cancel: only before the trip starts. */
    fun cancel(o: Order, reason: String?): Any? {
        if (o.status !in 0..220) throw Fail("行程已开始，无法取消订单")
        o.cancelReason = reason
        return set(o, 500, "乘客已取消订单")
    }
}

/* Geometry shared by the areas: server points are "lng,lat". */

fun String?.lngLat(): Pair<Double, Double> {
    val p = this?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }
    if (p == null || p.size != 2) throw Fail("坐标格式错误")
    return p[0] to p[1]
}

fun meters(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    val dLat = Math.toRadians(b.second - a.second)
    val dLng = Math.toRadians(b.first - a.first)
    val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.second)) * cos(Math.toRadians(b.second)) * sin(dLng / 2).pow(2)
    return 2 * 6371000.0 * atan2(sqrt(h), sqrt(1 - h))
}

fun bearing(a: Pair<Double, Double>, b: Pair<Double, Double>): Float {
    val y = sin(Math.toRadians(b.first - a.first)) * cos(Math.toRadians(b.second))
    val x = cos(Math.toRadians(a.second)) * sin(Math.toRadians(b.second)) -
        sin(Math.toRadians(a.second)) * cos(Math.toRadians(b.second)) * cos(Math.toRadians(b.first - a.first))
    return ((Math.toDegrees(atan2(y, x)) + 360) % 360).toFloat()
}

/** Ray casting over a polygon "lng,lat;lng,lat;...". */
fun inPolygon(p: Pair<Double, Double>, shape: String): Boolean {
    val v = shape.split(';').filter { it.isNotBlank() }.map { it.lngLat() }
    var inside = false
    for (k in v.indices) {
        val (x1, y1) = v[k]
        val (x2, y2) = v[(k + 1) % v.size]
        if ((y1 > p.second) != (y2 > p.second) && p.first < (x2 - x1) * (p.second - y1) / (y2 - y1) + x1) inside = !inside
    }
    return inside
}

/** The driving route as the map's route search (stubs/lib AMap replacement) computes it: metres, minutes, line. */
class Drive(val meters: Double, val minutes: Double, val line: String)

fun drive(from: String?, to: String?): Drive {
    val a = from.lngLat()
    val b = to.lngLat()
    val path = RouteSearch(null).calculateDriveRoute(RouteSearch.DriveRouteQuery(
        RouteSearch.FromAndTo(LatLonPoint(a.second, a.first), LatLonPoint(b.second, b.first)), 0, null, null, "")).paths[0]
    val line = path.steps.flatMap { it.polyline }.joinToString(";") { "${it.longitude},${it.latitude}" }
    return Drive(path.distance.toDouble(), path.duration / 60.0, line)
}

fun Double.money() = (this * 100).roundToInt() / 100.0
