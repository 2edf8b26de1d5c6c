/*
 * Working replacement for the charter (包车) calls of the app's server: car types and drivers' products
 * per city (stubs/data/server/charter.json), sorted by price or score. Charter orders are made in the
 * charter H5 pages, which can't be had: book() plays a booking made there (test code only), which
 * then is the user's unfinished charter order.
 */
package stubs.server

import com.teltedor.model.CharterCarTypeInfo
import com.teltedor.model.CharterHomeList
import com.teltedor.model.CharterOrderInfo

class CharterProduct(val carTypeId: String, val cityCode: String, val home: CharterHomeList)

class Charter(val carTypes: List<CharterCarTypeInfo>, val products: List<CharterProduct>)

class CharterArea(private val s: AppServer) {
    private val seed: Charter = s.seed("charter.json")
    /** The unfinished charter order per user id. */
    val booked = HashMap<String, CharterOrderInfo>()

    /** A booking of the product made on the H5 pages. */
    fun book(userId: String, productId: String) = synchronized(s) {
        val p = seed.products.flatMap { it.home.products.orEmpty() }.first { it?.productId == productId }!!
        CharterOrderInfo("C${booked.size + 1}", p.driverId, productId).also { booked[userId] = it }
    }

    private fun price(h: CharterHomeList) = h.products.orEmpty().mapNotNull { it?.price?.substringBefore('/')?.toDoubleOrNull() }.minOrNull() ?: Double.MAX_VALUE

    init {
        s.on("charterCarTypeList") { seed.carTypes }
        s.on("charterProductList") {
            val city = s.home.city(s("cityCode"))?.cityCode
            val list = seed.products.filter { (s("carTypeId") == null || it.carTypeId == s("carTypeId")) && it.cityCode == city }.map { it.home }
            when (s("sort")) {
                "1", "低价优先" -> list.sortedBy(::price)
                "2", "好评优先" -> list.sortedByDescending { it.scoreNum?.toDoubleOrNull() ?: 0.0 }
                else -> list
            }
        }
        s.on("charterUnFinishOrder") { booked[user.id] }
    }
}
