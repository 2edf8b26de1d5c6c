// Working replacement for AMap route and distance search (com.amap.api.services.route; AMap's servers can't
// be had): a drive runs through its stops in straight legs; a leg is the great-circle distance times a road
// factor, at a city speed, drawn as interpolated points.
package com.amap.api.services.route

import android.content.Context
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.distanceTo
import com.amap.api.services.core.postMain
import kotlin.math.ceil

private const val ROAD_FACTOR = 1.3
private const val CITY_SPEED = 30 / 3.6 // m/s
private const val POINT_EVERY = 200.0 // m

class DriveStep(val distance: Float, val duration: Float, val polyline: List<LatLonPoint>)

class DrivePath(val distance: Float, val duration: Long, val steps: List<DriveStep>)

class DriveRouteResult(val startPos: LatLonPoint, val targetPos: LatLonPoint, val paths: List<DrivePath>)

class BusRouteResult
class WalkRouteResult
class RideRouteResult

class RouteSearch(context: Context?) {
    private var listener: OnRouteSearchListener? = null

    fun setRouteSearchListener(listener: OnRouteSearchListener?) { this.listener = listener }

    fun calculateDriveRoute(query: DriveRouteQuery): DriveRouteResult = drive(query) ?: throw AMapException("无效的参数", 1901)

    /** Answers on the main thread with 1000, or 1901 when a point is missing. */
    fun calculateDriveRouteAsyn(query: DriveRouteQuery) {
        // Computed on the calling thread with only the listener call posted, unlike the real call,
        // which routes in the background.
        val result = drive(query)
        postMain { listener?.onDriveRouteSearched(result, if (result == null) 1901 else 1000) }
    }

    private fun drive(query: DriveRouteQuery): DriveRouteResult? {
        val from = query.fromAndTo.from ?: return null
        val to = query.fromAndTo.to ?: return null
        // The mode, avoid polygons and avoided road of the query are never read here, while the
        // real search plans the route by them.
        val stops = listOf(from) + query.passedByPoints.orEmpty().filterNotNull() + to
        val steps = stops.zipWithNext { a, b ->
            val straight = a.distanceTo(b)
            val n = ceil(straight / POINT_EVERY).toInt().coerceIn(1, 100)
            val line = (0..n).map { i -> LatLonPoint(a.latitude + (b.latitude - a.latitude) * i / n, a.longitude + (b.longitude - a.longitude) * i / n) }
            DriveStep((straight * ROAD_FACTOR).toFloat(), (straight * ROAD_FACTOR / CITY_SPEED).toFloat(), line)
        }
        return DriveRouteResult(from, to, listOf(DrivePath(steps.sumOf { it.distance.toDouble() }.toFloat(), steps.sumOf { it.duration.toDouble() }.toLong(), steps)))
    }

    class FromAndTo(val from: LatLonPoint?, val to: LatLonPoint?)

    class DriveRouteQuery(
        val fromAndTo: FromAndTo,
        val mode: Int,
        val passedByPoints: List<LatLonPoint?>?,
        val avoidpolygons: List<List<LatLonPoint>>?,
        val avoidRoad: String?,
    )

    interface OnRouteSearchListener {
        fun onBusRouteSearched(result: BusRouteResult?, errorCode: Int)
        fun onDriveRouteSearched(result: DriveRouteResult?, errorCode: Int)
        fun onWalkRouteSearched(result: WalkRouteResult?, errorCode: Int)
        fun onRideRouteSearched(result: RideRouteResult?, errorCode: Int)
    }
}

class DistanceItem(val distance: Float, val duration: Float)

class DistanceResult(val distanceResults: List<DistanceItem>)

class DistanceSearch(context: Context?) {
    private var listener: OnDistanceSearchListener? = null

    fun setDistanceSearchListener(listener: OnDistanceSearchListener?) { this.listener = listener }

    /** Type 0 measures a straight line, other types drive (road factor); the async form answers on the main thread. */
    fun calculateRouteDistanceAsyn(query: DistanceQuery) {
        // As with calculateDriveRouteAsyn, the distances are computed on the calling thread before
        // the answer is posted, unlike the real background search.
        val result = calculateRouteDistance(query)
        postMain { listener?.onDistanceSearched(result, if (query.destination == null) 1901 else 1000) }
    }

    /** The blocking form. */
    fun calculateRouteDistance(query: DistanceQuery): DistanceResult {
        val to = query.destination
        return DistanceResult(if (to == null) emptyList() else query.origins.map {
            val d = it.distanceTo(to) * if (query.type == 0) 1.0 else ROAD_FACTOR
            DistanceItem(d.toFloat(), (d / CITY_SPEED).toFloat())
        })
    }

    class DistanceQuery {
        var origins: List<LatLonPoint> = emptyList()
        var destination: LatLonPoint? = null
        var type = 1
    }

    fun interface OnDistanceSearchListener {
        fun onDistanceSearched(result: DistanceResult, errorCode: Int)
    }
}
