// Stand-in for the AMap map model classes (com.amap.api.maps.model): plain values and the overlays the
// stand-in map keeps (see com.amap.api.maps.AMap).
package com.amap.api.maps.model

import android.os.Handler
import android.os.Looper
import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.model.animation.Animation

data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    val center get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()
        fun include(point: LatLng?) = apply { if (point != null) points += point }
        fun build(): LatLngBounds {
            val p = points.ifEmpty { listOf(LatLng(0.0, 0.0)) }
            return LatLngBounds(LatLng(p.minOf { it.latitude }, p.minOf { it.longitude }), LatLng(p.maxOf { it.latitude }, p.maxOf { it.longitude }))
        }
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class CameraPosition(val target: LatLng, val zoom: Float) {
    override fun toString() = "CameraPosition($target, $zoom)"
}

class BitmapDescriptor internal constructor(val resId: Int) : Cloneable {
    public override fun clone() = BitmapDescriptor(resId)
}

object BitmapDescriptorFactory {
    @JvmStatic fun fromResource(resId: Int) = BitmapDescriptor(resId)
    /**
     * Always gives resource id 0 and ignores the view, whereas the real factory draws the view
     * into a bitmap.
     */
    @JvmStatic fun fromView(view: View) = BitmapDescriptor(0)
}

class MarkerOptions {
    internal var latLng: LatLng? = null
    internal var descriptor: BitmapDescriptor? = null
    internal var angle = 0f
    fun position(latLng: LatLng?) = apply { this.latLng = latLng }
    /**
     * The anchor and info-window settings are dropped here, while the real options keep them for
     * drawing the marker.
     */
    fun anchor(u: Float, v: Float) = this
    fun icon(icon: BitmapDescriptor?) = apply { descriptor = icon }
    fun rotateAngle(angle: Float) = apply { this.angle = angle }
    fun infoWindowEnable(enabled: Boolean) = this
}

class Marker internal constructor(private val map: AMap, options: MarkerOptions) {
    var position: LatLng? = options.latLng
    val icon = options.descriptor
    val rotateAngle = options.angle
    var isClickable = true
    var `object`: Any? = null
    private var anim: Animation? = null
    private var listener: Animation.AnimationListener? = null

    fun setAnimation(animation: Animation) { anim = animation }
    fun setAnimationListener(listener: Animation.AnimationListener) { this.listener = listener }

    /** Tells the listener the animation started and, unless it repeats for ever, that it ended after its duration. */
    fun startAnimation(): Boolean {
        val a = anim ?: return false
        listener?.onAnimationStart()
        if (a.repeatCount >= 0) Handler(Looper.getMainLooper()).postDelayed({ listener?.onAnimationEnd() }, a.duration * (a.repeatCount + 1))
        return true
    }

    fun remove() { map.mapScreenMarkers.remove(this) }
}

class MyLocationStyle {
    var isMyLocationShowing = true
        private set
    /**
     * The type, icon, anchor, stroke and fill are ignored and only showMyLocation is kept, while
     * the real style applies them all.
     */
    fun myLocationType(type: Int) = this
    fun myLocationIcon(icon: BitmapDescriptor) = this
    fun anchor(u: Float, v: Float) = this
    fun strokeWidth(width: Float) = this
    fun radiusFillColor(color: Int) = this
    fun showMyLocation(show: Boolean) = apply { isMyLocationShowing = show }
}

class CustomMapStyleOptions {
    var styleOn = false
        private set
    var dataPath: String? = null
        private set
    var extraPath: String? = null
        private set
    fun setEnable(enable: Boolean) = apply { styleOn = enable }
    fun setStyleDataPath(path: String) = apply { dataPath = path }
    fun setStyleExtraPath(path: String) = apply { extraPath = path }
}

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var lineWidth = 10f
        private set
    var lineColor = 0
        private set
    var textures: List<BitmapDescriptor> = emptyList()
        private set
    fun width(width: Float) = apply { lineWidth = width }
    fun color(color: Int) = apply { lineColor = color }
    fun addAll(points: Iterable<LatLng?>) = apply { this.points += points.filterNotNull() }
    fun add(point: LatLng) = apply { points += point }
    /**
     * Geodesic drawing and texture indexes are ignored here, while the real options use them when
     * drawing the line.
     */
    fun geodesic(geodesic: Boolean) = this
    fun setCustomTextureList(list: List<BitmapDescriptor>) = apply { textures = list }
    fun setCustomTextureIndex(list: List<Int>) = this
    fun setCustomTexture(texture: BitmapDescriptor) = apply { textures = listOf(texture) }
}

class Polyline internal constructor(private val map: AMap, val options: PolylineOptions) {
    val points: List<LatLng> get() = options.points
    fun remove() { map.polylines.remove(this) }
}

class AMapPara {
    enum class LineJoinType { LineJoinRound }
}

class PolygonOptions {
    val points = mutableListOf<LatLng>()
    /**
     * Stroke, join and fill settings are ignored and only the points are kept, while the real
     * options use them to draw the polygon.
     */
    fun usePolylineStroke(use: Boolean) = this
    fun lineJoinType(type: AMapPara.LineJoinType) = this
    fun fillColor(color: Int) = this
    fun strokeWidth(width: Float) = this
    fun strokeColor(color: Int) = this
    fun addAll(points: Iterable<LatLng>) = apply { this.points += points }
}

class Polygon internal constructor(options: PolygonOptions) {
    val points: List<LatLng> = options.points.toList()

    /** Even-odd ray casting on longitude/latitude. */
    fun contains(p: LatLng): Boolean {
        var inside = false
        var j = points.size - 1
        for (i in points.indices) {
            val a = points[i]
            val b = points[j]
            if ((a.latitude > p.latitude) != (b.latitude > p.latitude) &&
                p.longitude < (b.longitude - a.longitude) * (p.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) inside = !inside
            j = i
        }
        return inside
    }
}
