// Stand-in for the AMap 3D map SDK (com.amap.api.maps, a native renderer that can't run here): the map keeps
// its camera, markers, lines and polygons; camera moves, drags and taps call the map's listeners, and
// "my location" comes from the amap.location setting (see com.amap.api.location).
package com.amap.api.maps

import android.content.Context
import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.amap.api.location.settingLocation
import com.amap.api.maps.model.*
import kotlin.math.*

object MapsInitializer {
    var privacyShow = false
    var privacyAgree = false
    @JvmStatic fun updatePrivacyShow(context: Context?, isContains: Boolean, isShow: Boolean) { privacyShow = isContains && isShow }
    @JvmStatic fun updatePrivacyAgree(context: Context?, isAgree: Boolean) { privacyAgree = isAgree }
}

class TextureMapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val map = AMap(this)
    fun onCreate(savedInstanceState: Bundle?) = map.load()
    /**
     * These lifecycle calls do nothing here, while on the real view they drive the map's
     * rendering.
     */
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() {}
    override fun onTouchEvent(event: MotionEvent): Boolean { map.touch(event); return true }
}

class UiSettings {
    var isZoomControlsEnabled = true
    var isScaleControlsEnabled = false
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var logoPosition = 0
}

class CameraUpdate internal constructor(internal val target: LatLng?, internal val zoom: Float?)

object CameraUpdateFactory {
    @JvmStatic fun newLatLngZoom(latLng: LatLng?, zoom: Float) = CameraUpdate(latLng, zoom)
    @JvmStatic fun newLatLng(latLng: LatLng?) = CameraUpdate(latLng, null)
    /**
     * Takes only the centre of the bounds, keeps the zoom and ignores the paddings, whereas the
     * real update picks a zoom that fits the bounds inside the padded view.
     */
    @JvmStatic fun newLatLngBoundsRect(bounds: LatLngBounds, left: Int, right: Int, top: Int, bottom: Int) = CameraUpdate(bounds.center, null)
}

class AMap internal constructor(private val view: View) {
    fun interface OnMapLoadedListener { fun onMapLoaded() }
    fun interface OnMarkerClickListener { fun onMarkerClick(marker: Marker): Boolean }
    fun interface OnMapTouchListener { fun onTouch(event: MotionEvent) }
    fun interface OnMyLocationChangeListener { fun onMyLocationChange(location: Location?) }
    interface OnCameraChangeListener {
        fun onCameraChange(position: CameraPosition?)
        fun onCameraChangeFinish(position: CameraPosition?)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val loadedListeners = mutableListOf<OnMapLoadedListener>()
    private val markerClickListeners = mutableListOf<OnMarkerClickListener>()
    private val touchListeners = mutableListOf<OnMapTouchListener>()
    private val cameraListeners = mutableListOf<OnCameraChangeListener>()
    private var myLocationListener: OnMyLocationChangeListener? = null
    private var loaded = false

    var cameraPosition = CameraPosition(LatLng(39.909187, 116.397451), 10f)
        private set
    /**
     * Holds every added marker, on screen or not, while the real getMapScreenMarkers lists only
     * the markers within the screen.
     */
    val mapScreenMarkers = mutableListOf<Marker>()
    val polylines = mutableListOf<Polyline>()
    val polygons = mutableListOf<Polygon>()
    var customMapStyle: CustomMapStyleOptions? = null
        private set
    var pointToCenter: Point? = null
        private set
    val uiSettings: UiSettings? = UiSettings()
    var myLocationStyle: MyLocationStyle? = null
    var isMyLocationEnabled = false
        set(value) {
            field = value
            // Sends one fix each time this is set to true, and myLocationStyle has no effect,
            // whereas the real map keeps reporting location changes while enabled.
            if (value) handler.post { myLocationListener?.onMyLocationChange(settingLocation()) }
        }

    internal fun load() = handler.post { loaded = true; loadedListeners.toList().forEach { it.onMapLoaded() } }

    fun addOnMapLoadedListener(listener: OnMapLoadedListener) {
        loadedListeners += listener
        if (loaded) handler.post { listener.onMapLoaded() }
    }
    fun addOnMarkerClickListener(listener: OnMarkerClickListener) { markerClickListeners += listener }
    fun addOnMapTouchListener(listener: OnMapTouchListener) { touchListeners += listener }
    fun addOnCameraChangeListener(listener: OnCameraChangeListener) { cameraListeners += listener }
    fun setOnMyLocationChangeListener(listener: OnMyLocationChangeListener?) { myLocationListener = listener }

    fun moveCamera(update: CameraUpdate) {
        val position = CameraPosition(update.target ?: cameraPosition.target, update.zoom ?: cameraPosition.zoom)
        cameraPosition = position
        handler.post { cameraListeners.toList().forEach { it.onCameraChange(position); it.onCameraChangeFinish(position) } }
    }
    /**
     * Jumps at once like moveCamera, where the real call animates the camera over time.
     */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)
    fun setCustomMapStyle(options: CustomMapStyleOptions) { customMapStyle = options }
    fun setPointToCenter(x: Int, y: Int) { pointToCenter = Point(x, y) }
    fun addMarker(options: MarkerOptions) = Marker(this, options).also { mapScreenMarkers += it }
    fun addPolyline(options: PolylineOptions) = Polyline(this, options).also { polylines += it }
    fun addPolygon(options: PolygonOptions) = Polygon(options).also { polygons += it }

    // Web Mercator pixels (256 px tiles), the camera target drawn at the centre point.
    private fun world(p: LatLng, zoom: Float): DoubleArray {
        val size = 256 * 2.0.pow(zoom.toDouble())
        val s = sin(Math.toRadians(p.latitude)).coerceIn(-0.9999, 0.9999)
        return doubleArrayOf((p.longitude + 180) / 360 * size, (0.5 - ln((1 + s) / (1 - s)) / (4 * PI)) * size)
    }
    private fun fromWorld(x: Double, y: Double, zoom: Float): LatLng {
        val size = 256 * 2.0.pow(zoom.toDouble())
        return LatLng(Math.toDegrees(atan(sinh(PI - 2 * PI * y / size))), x / size * 360 - 180)
    }
    private fun centre() = pointToCenter ?: Point(view.width / 2, view.height / 2)

    private var lastX = 0f
    private var lastY = 0f
    private var dragged = false

    // A drag pans the camera (onCameraChange while moving, onCameraChangeFinish on release); a tap clicks
    // the marker drawn under it.
    internal fun touch(event: MotionEvent) {
        // Only one-finger panning and taps are handled and the uiSettings gesture flags are never
        // read, while the real map also pinch-zooms, rotates and tilts when they allow.
        touchListeners.toList().forEach { it.onTouch(event) }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y; dragged = false }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - lastX
                val dy = event.y - lastY
                if (!dragged && hypot(dx, dy) < 8 * view.resources.displayMetrics.density) return
                dragged = true
                lastX = event.x
                lastY = event.y
                val w = world(cameraPosition.target, cameraPosition.zoom)
                cameraPosition = CameraPosition(fromWorld(w[0] - dx, w[1] - dy, cameraPosition.zoom), cameraPosition.zoom)
                cameraListeners.toList().forEach { it.onCameraChange(cameraPosition) }
            }
            MotionEvent.ACTION_UP -> if (dragged) {
                cameraListeners.toList().forEach { it.onCameraChangeFinish(cameraPosition) }
            } else {
                val c = world(cameraPosition.target, cameraPosition.zoom)
                val radius = 24 * view.resources.displayMetrics.density
                mapScreenMarkers.lastOrNull { m ->
                    val p = m.position ?: return@lastOrNull false
                    val w = world(p, cameraPosition.zoom)
                    m.isClickable && hypot(w[0] - c[0] + centre().x - event.x, w[1] - c[1] + centre().y - event.y) < radius
                }?.let { m -> markerClickListeners.toList().any { it.onMarkerClick(m) } }
            }
        }
    }
}
