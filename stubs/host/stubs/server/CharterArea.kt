/*
 * Working replacement for the charter (包车) calls of the app's server: car types and drivers' products
 * per city (stubs/data/server/charter.json), sorted by price or score. Charter orders are made in the
 * charter H5 pages, which can't be had, so none is ever unfinished here.
 */
package stubs.server

import com.teltedor.model.CharterCarTypeInfo
import com.teltedor.model.CharterHomeList

class CharterProduct(val carTypeId: String, val cityCode: String, val home: CharterHomeList)

class Charter(val carTypes: List<CharterCarTypeInfo>, val products: List<CharterProduct>)

class CharterArea(private val s: AppServer) {
    private val seed: Charter = s.seed("charter.json")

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
        s.on("charterUnFinishOrder") { user; null }
    }
}
