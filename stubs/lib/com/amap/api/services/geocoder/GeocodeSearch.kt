// Working replacement for AMap reverse geocoding (com.amap.api.services.geocoder; AMap's servers can't be
// had): the address of the nearest entry of the POI data file, with the entries within the query radius.
package com.amap.api.services.geocoder

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiData
import com.amap.api.services.core.PoiItem
import com.amap.api.services.core.distanceTo

class RegeocodeQuery(val point: LatLonPoint, val radius: Float, val latLonType: String) {
    var extensions = "base"
}

class RegeocodeAddress(
    val formatAddress: String,
    val province: String?,
    val city: String?,
    val district: String?,
    val adCode: String?,
    val cityCode: String?,
    val pois: List<PoiItem>,
)

class GeocodeSearch(context: Context?) {
    fun getFromLocation(query: RegeocodeQuery): RegeocodeAddress {
        val near = PoiData.pois.sortedBy { it.latLonPoint!!.distanceTo(query.point) }
        val p = near.first()
        val city = if (p.cityName == p.provinceName) "" else p.cityName.orEmpty()
        return RegeocodeAddress(
            p.provinceName + city + p.adName + p.snippet, p.provinceName, p.cityName, p.adName, p.adCode, p.cityCode,
            near.filterIndexed { i, it -> i == 0 || it.latLonPoint!!.distanceTo(query.point) <= query.radius },
        )
    }
}
