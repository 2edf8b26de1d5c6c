/*
 * Each camera stop starts an asynchronous POI search around the new map centre. Its result
 * replaces the earlier markers and may trigger the discovery callback. The centre is stored before
 * the search starts and is read again in onPoiSearched, so the snap distance is always measured
 * from the latest camera stop, even when an older search answers late. onDestroy removes the
 * markers and drops the callback.
 */
package com.quabenix.map.overlay

import android.content.Context
import android.location.Location
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.quabenix.map.toLatLng
import com.quabenix.map.toPoint
import com.teltedor.R

/**
 * Recommended pick-up points: after each camera stop, marks the POIs near the map centre (marker.object
 * is the PoiItem) and reports the nearest one when it lies close enough to snap to.
 */
class RankerOverlay(private val context: Context?, private val map: AMap) : PoiSearch.OnPoiSearchListener {

    private val markers = mutableListOf<Marker>()
    private var onDiscover: ((PoiItem) -> Unit)? = null
    /**
     * Set by onCameraChangeFinish and read by onPoiSearched; while it is still null, no snap is
     * reported.
     */
    private var centre: LatLonPoint? = null
    private val icon by lazy { BitmapDescriptorFactory.fromResource(R.mipmap.map_ranker) }

    fun onDiscoverNearlyRanker(block: (PoiItem) -> Unit) {
        onDiscover = block
    }

    fun onCameraChangeFinish(position: CameraPosition?) {
        val target = position?.target ?: return
        val point = target.toPoint()
        centre = point
        // Asks for up to MAX_COUNT results sorted by distance, within a circle of RANGE metres
        // around the centre.
        val query = PoiSearch.Query("", "", "").apply {
            pageSize = MAX_COUNT
            isDistanceSort = true
        }
        PoiSearch(context, query).apply {
            bound = PoiSearch.SearchBound(point, RANGE)
            setOnPoiSearchListener(this@RankerOverlay)
            searchPOIAsyn()
        }
    }

    override fun onPoiSearched(result: PoiResult?, errorCode: Int) {
        // A failed search, or one with no result, leaves the previous markers on the map.
        if (errorCode != 1000 || result == null) return
        removeMarkers()
        result.pois.forEach { poi ->
            val latLng = poi.latLonPoint?.toLatLng() ?: return@forEach
            markers += map.addMarker(MarkerOptions().position(latLng).anchor(0.5f, 0.5f).icon(icon)).apply { `object` = poi }
        }
        // The results come nearest first.
        val nearest = result.pois.firstOrNull() ?: return
        val p = nearest.latLonPoint ?: return
        val c = centre ?: return
        val distance = FloatArray(1)
        // Straight-line distance in metres, written into distance[0]; for example, a POI 80 m away
        // is reported and one 120 m away is not.
        Location.distanceBetween(c.latitude, c.longitude, p.latitude, p.longitude, distance)
        if (distance[0] <= SNAP) onDiscover?.invoke(nearest)
    }

    /**
     * Only area searches are run here, so single-item results are ignored.
     */
    override fun onPoiItemSearched(item: PoiItem?, errorCode: Int) {}

    private fun removeMarkers() {
        markers.forEach { it.remove() }
        markers.clear()
    }

    fun onDestroy() {
        removeMarkers()
        onDiscover = null
    }

    companion object {
        /** Search radius and most markers shown. */
        const val RANGE = 500
        const val MAX_COUNT = 10

        /** A point this close to the centre (metres) becomes the pick-up point. */
        const val SNAP = 100f
    }
}
