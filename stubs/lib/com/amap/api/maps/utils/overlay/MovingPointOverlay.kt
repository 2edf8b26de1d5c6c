// Stand-in for AMap's com.amap.api.maps.utils.overlay.MovingPointOverlay: a smooth move puts the marker
// on the last point at once.
package com.amap.api.maps.utils.overlay

import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker

class MovingPointOverlay(private val map: AMap, private val marker: Marker) {
    // Written by reflection (MapManager.moveSmoothMarker).
    private var duration: Long = 10000
    private var points: List<LatLng> = emptyList()

    val `object`: Any get() = marker

    fun setPoints(points: List<LatLng>) { this.points = points.toList() }
    fun startSmoothMove() { points.lastOrNull()?.let { marker.position = it } }
    fun removeMarker() = marker.remove()
    fun destroy() = marker.remove()
}
