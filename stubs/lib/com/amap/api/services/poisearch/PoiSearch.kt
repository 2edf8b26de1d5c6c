// Working replacement for AMap POI search (com.amap.api.services.poisearch; AMap's servers can't be had):
// keyword, type, city and around search over the POI data file (see com.amap.api.services.core).
package com.amap.api.services.poisearch

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiData
import com.amap.api.services.core.PoiItem
import com.amap.api.services.core.distanceTo
import com.amap.api.services.core.postMain

class PoiResult(val pois: ArrayList<PoiItem>)

class PoiSearch(context: Context?, private val query: Query) {
    var bound: SearchBound? = null
    private var listener: OnPoiSearchListener? = null

    /** keyword in the name or address; type codes by prefix ("050000" and "05" both mean 05xxxx); pages from 1. */
    fun searchPOI(): PoiResult {
        val key = query.queryString.orEmpty()
        val types = query.category.orEmpty().split('|').map { it.trim().trimEnd('0') }.filter { it.isNotEmpty() }
        val centre = bound?.center
        var list = PoiData.pois.filter { p ->
            (key.isEmpty() || p.title.orEmpty().contains(key) || p.snippet.orEmpty().contains(key)) &&
                (types.isEmpty() || types.any { p.typeCode.startsWith(it) }) &&
                (centre == null || p.latLonPoint!!.distanceTo(centre) <= bound!!.range)
        }
        val city = query.city.orEmpty()
        if (city.isNotEmpty()) list = if (query.cityLimit) list.filter { PoiData.inCity(it, city) } else list.sortedBy { !PoiData.inCity(it, city) }
        if (centre != null && query.isDistanceSort) list = list.sortedBy { it.latLonPoint!!.distanceTo(centre) }
        return PoiResult(ArrayList(list.drop((query.pageNum - 1).coerceAtLeast(0) * query.pageSize).take(query.pageSize)))
    }

    fun setOnPoiSearchListener(listener: OnPoiSearchListener?) { this.listener = listener }
    fun searchPOIAsyn() {
        // The search runs on the calling thread and only the listener call is posted, whereas the
        // real asynchronous call searches off the caller's thread.
        val result = searchPOI()
        postMain { listener?.onPoiSearched(result, 1000) }
    }

    class Query(val queryString: String?, val category: String?, val city: String?) {
        var pageSize = 20
        var pageNum = 1
        var isDistanceSort = true
        var cityLimit = false
        var extensions = "base"
    }

    class SearchBound(val center: LatLonPoint, val range: Int)

    interface OnPoiSearchListener {
        fun onPoiSearched(result: PoiResult?, errorCode: Int)
        fun onPoiItemSearched(item: PoiItem?, errorCode: Int)
    }
}
