/*
 * Converts a search-service LatLonPoint into a map LatLng and passes null through; Java can call
 * it as a static method.
 */
package com.quabenix.map.util

import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint

object AMapUtil {
    @JvmStatic
    fun convertToLatLng(point: LatLonPoint?): LatLng? = point?.let { LatLng(it.latitude, it.longitude) }
}
