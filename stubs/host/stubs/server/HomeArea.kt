/*
 * Working replacement for the home calls of the app's server: business tabs opened per city, adverts,
 * payment channels and the user's coupons (new-user coupons granted from stubs/data/server/coupons.json;
 * "0" lists those not yet shown in the popup). Cities and their operating scopes come from cities.json.
 */
package stubs.server

import com.teltedor.model.AdvertList
import com.teltedor.model.AppMenuInfo
import com.teltedor.model.CouponListInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class City(val cityCode: String, val adCode: String, val name: String, val businesses: List<String>, val scope: String, val center: String)

class Coupon(val id: String, val userId: String, val info: CouponListInfo, var shown: Boolean = false, var usedBy: String? = null)

class HomeArea(private val s: AppServer) {
    val cities: List<City> = s.seed("cities.json")
    private val adverts: Map<String, List<AdvertList>> = s.seed("adverts.json")
    private val couponRules: List<CouponListInfo> = s.seed("coupons.json")
    private val coupons = mutableListOf<Coupon>()
    private val granted = HashSet<String>()
    private val names = mapOf("1" to "顺风车", "2" to "城际", "3" to "出租车", "4" to "快车", "5" to "包车")

    /** The city of an AMap adCode (district or city) or cityCode. */
    fun city(code: String?): City? = cities.firstOrNull { c ->
        code != null && (code == c.cityCode || code == c.adCode ||
            code.length == 6 && code.take(if (c.adCode.endsWith("0000")) 2 else 4) == c.adCode.take(if (c.adCode.endsWith("0000")) 2 else 4))
    }

    fun opened(code: String?, business: String) = city(code)?.businesses?.contains(business) == true

    /** The user's coupons, granting the new-user ones on first sight; unused and unexpired only. */
    fun couponsOf(u: User): List<Coupon> {
        if (granted.add(u.id)) {
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
            couponRules.forEachIndexed { k, r ->
                val over = u.createTime + (r.overTime ?: 7) * 86_400_000L
                coupons.add(Coupon("${u.id}-${k + 1}", u.id, r.copy(overTime = over, start_time = day.format(Date(u.createTime)), end_time = day.format(Date(over)))))
            }
        }
        return coupons.filter { it.userId == u.id && it.usedBy == null && (it.info.overTime ?: 0) > System.currentTimeMillis() }
    }

    /** The deduction a coupon gives on a fee, 0 when its condition is not met. */
    fun deduction(c: Coupon, business: String?, fee: Double): Double {
        val i = c.info
        if (i.businessId != null && i.businessId != business || fee < (i.conditionMoney ?: 0.0)) return 0.0
        return when (i.type) {
            "2" -> (fee * (1 - (i.discount?.toDoubleOrNull() ?: 10.0) / 10)).coerceAtMost(i.highestMoney?.toDoubleOrNull() ?: fee)
            else -> (i.subtractMoney ?: 0.0).coerceAtMost(fee)
        }.money()
    }

    /** A cancelled order gives its coupon back. */
    fun release(orderId: String) = coupons.filter { it.usedBy == orderId }.forEach { it.usedBy = null }

    /** The best coupon of the user for a fee: (coupon, deduction) or null. */
    fun best(u: User, business: String?, fee: Double) =
        couponsOf(u).map { it to deduction(it, business, fee) }.filter { it.second > 0 }.maxByOrNull { it.second }

    init {
        s.on("appMenu") { city(s("adCode"))?.businesses.orEmpty().map { AppMenuInfo(it, names[it]) } }
        s.on("getAdvertList") {
            val obs = System.getProperty("app.obs.endpoint", "")
            adverts[city(s("adCode"))?.cityCode].orEmpty().map { it.copy(pictureAddress = "$obs/${it.pictureAddress}", linkAddress = it.linkAddress?.takeIf { l -> l.isNotEmpty() }?.let { l -> "$obs/$l" }) }
        }
        s.on("payChannel") { s.settings.payChannels }
        s.on("getUserCoupons") {
            couponsOf(user).filter { s("type") != "0" || !it.shown }.map { it.info }
        }
        s.on("updateShowType") { couponsOf(user).forEach { it.shown = true }; null }
    }
}
