// Stand-in for AMap's com.amap.api.maps.utils.SpatialRelationUtil: the nearest vertex of a line.
package com.amap.api.maps.utils

import android.util.Pair
import com.amap.api.maps.model.LatLng
import kotlin.math.cos
import kotlin.math.hypot

object SpatialRelationUtil {
    /** The index of the vertex of [points] nearest to [point], and that vertex; (-1, null) without a point. */
    @JvmStatic fun calShortestDistancePoint(points: List<LatLng>, point: LatLng?): Pair<Int, LatLng?> {
        if (point == null || points.isEmpty()) return Pair(-1, null)
        val k = cos(Math.toRadians(point.latitude))
        val i = points.indices.minBy { hypot(points[it].latitude - point.latitude, (points[it].longitude - point.longitude) * k) }
        return Pair(i, points[i])
    }
}
