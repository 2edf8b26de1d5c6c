/*
 * Wraps synchronous AMap search SDK calls for reverse geocoding, driving routes, driving distance
 * and nearby POIs. Each method builds its own search object and query from the given Context, runs
 * the request on the calling thread and returns the SDK result, so the class holds no state and
 * calls need no order.
 */
package com.teltedor.viewmodel.repository

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeAddress
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.amap.api.services.route.DistanceSearch
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch

class MapRepository{


    /**
     * 定位转化地址明文
     */
    fun queryLocationInfo(context: Context, target: LatLonPoint): RegeocodeAddress {
        val geocoderSearch = GeocodeSearch(context)
        // Reverse geocodes within a 100 metre radius, with the point given in the coordinate type
        // the SDK calls autonavi.
        val query = RegeocodeQuery(target, 100f, "autonavi")
        // Asks for the extended result rather than only the base address.
        query.extensions = "all"
        return geocoderSearch.getFromLocation(query)
    }


    /**
     * 根据两地坐标查询驾车路线
     */
    fun queryRoutePlan(context: Context, start: LatLonPoint, end: LatLonPoint): DriveRouteResult {
        val routeSearch = RouteSearch(context)
        val fromAndTo = RouteSearch.FromAndTo(start, end)

        val driveQuery = RouteSearch.DriveRouteQuery(fromAndTo,
            0, null,
            null, "")
        return routeSearch.calculateDriveRoute(driveQuery)
    }


    /**
     * 计算两坐标之间的距离
     */
    fun queryDriveDistance(context: Context, start: LatLonPoint, end: LatLonPoint): String {
        var driveDistance = "0.0"
        val distanceQuery = DistanceSearch.DistanceQuery()
        val distanceSearch = DistanceSearch(context)
        val points = ArrayList<LatLonPoint>()
        // The single origin is the end point and the destination is the start, so the distance is
        // measured from end to start.
        points.add(end)
        distanceQuery.origins = points
        distanceQuery.destination = start
        distanceQuery.type = 1
        // The blocking call, like the queries above, so the result is there before returning.
        distanceSearch.calculateRouteDistance(distanceQuery).let { result ->
            println("MapRepository.queryDriveDistance:::"+result.distanceResults[0].distance.toDouble())
            // Only one origin was sent, so index 0 holds its result. Metres become kilometres with
            // one decimal in the default locale, so 12345 m gives 12.3.
            driveDistance = String.format("%.1f", (result.distanceResults[0].distance.toDouble() / 1000))
        }
        return driveDistance
    }


    /**
     * 逆地理编码,查询周边的POI信息
     */
    fun queryPoiSearch(context: Context,target:LatLonPoint): PoiResult {
        val searchType = "99|1903|1803|1802|17|16|15|14|13|12|11|10|09|08|07|06|05|03|02|01"
        val query = PoiSearch.Query("", searchType,"")
        query.pageSize = 3
        query.pageNum = 1 //设置查询页码
        query.isDistanceSort = true
        query.extensions = "all"
        val poiSearch = PoiSearch(context, query)
        // Searches a 2000 metre circle around the target, nearest first, and returns only the
        // first page of three.
        poiSearch.bound = PoiSearch.SearchBound(LatLonPoint(target.latitude,target.longitude),
            2000)
        return poiSearch.searchPOI()
    }
}
