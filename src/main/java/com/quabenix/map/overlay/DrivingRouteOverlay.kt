package com.quabenix.map.overlay

import android.content.Context
import android.graphics.Color
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DrivePath
import com.quabenix.map.toLatLng
import com.teltedor.R
import org.jetbrains.anko.dip

/**
 * Draws a driving path as one line, plus a node marker at each step start when node icons are on.
 * The colourful line has no traffic data to colour by, so it is drawn in the free-flow green.
 */
class DrivingRouteOverlay(
    private val context: Context,
    private val map: AMap,
    private val path: DrivePath,
    private val start: LatLonPoint,
    private val end: LatLonPoint,
    private val throughPoints: List<LatLonPoint>?,
) {
    var polyline: Polyline? = null
        private set
    private val nodeMarkers = mutableListOf<Marker>()
    private var nodeIconVisible = true
    private var colorfulLine = false

    fun setNodeIconVisibility(visible: Boolean) {
        nodeIconVisible = visible
    }

    fun setIsColorfulLine(colorful: Boolean) {
        colorfulLine = colorful
    }

    fun addToMap() {
        val points = listOf(start.toLatLng()) + path.steps.flatMap { step -> step.polyline.map { it.toLatLng() } } + end.toLatLng()
        polyline = map.addPolyline(
            PolylineOptions().width(context.dip(8).toFloat())
                .color(if (colorfulLine) Color.parseColor("#4FD27D") else Color.parseColor("#0277F1"))
                .addAll(points)
        )
        if (nodeIconVisible) {
            val icon = BitmapDescriptorFactory.fromResource(R.mipmap.map_start_dot)
            path.steps.mapNotNull { it.polyline.firstOrNull() }.forEach {
                nodeMarkers += map.addMarker(MarkerOptions().position(it.toLatLng()).anchor(0.5f, 0.5f).icon(icon))
            }
        }
    }

    fun removeFromMap() {
        polyline?.remove()
        polyline = null
        nodeMarkers.forEach { it.remove() }
        nodeMarkers.clear()
    }

    /**
     * Fits the start, the end, the through points and the whole line into the map, with the padding in px.
     */
    fun zoomToSpan(left: Int, right: Int, top: Int, bottom: Int) {
        val builder = LatLngBounds.builder().include(start.toLatLng()).include(end.toLatLng())
        throughPoints?.forEach { builder.include(it.toLatLng()) }
        polyline?.points?.forEach { builder.include(it) }
        map.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(builder.build(), left, right, top, bottom))
    }
}
