/*
 * Wraps an AMap TextureMapView by forwarding lifecycle events to it and applying a custom style
 * copied out of the assets. It also offers helpers for camera moves, static and moving markers,
 * driving route search and polylines. Callers must call initMap first: it registers the lifecycle
 * observer, starts the style setup and stores the context used by route error toasts and
 * drawPolyline. applyOptions wires Options callbacks to map listeners that share the isFromUser
 * flag. The last location is saved to MMKV under "lastLocation" by location updates and
 * moveToPoint, and read back once the map loads to place the camera.
 */
package com.quabenix.map.manager

import android.content.Context
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.animation.LinearInterpolator
import android.widget.Toast
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.CustomMapStyleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.maps.model.animation.AlphaAnimation
import com.amap.api.maps.model.animation.Animation
import com.amap.api.maps.model.animation.AnimationSet
import com.amap.api.maps.model.animation.ScaleAnimation
import com.amap.api.maps.utils.overlay.MovingPointOverlay
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DrivePath
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.WalkRouteResult
import com.teltedor.common.ext.mmkvDecodeString
import com.teltedor.common.ext.mmkvEncode
import com.quabenix.map.aMapErrorCode
import com.quabenix.map.copyToSDCard
import com.quabenix.map.overlay.DrivingRouteOverlay
import com.quabenix.map.toLatLng
import com.teltedor.R
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete
import java.io.File

/**
 * The observer is only registered inside initMap, so the map view gets no lifecycle calls before
 * then; savedInstanceState is kept for the ON_CREATE callback, where it is handed to
 * mapView.onCreate.
 */
class MapManager(
        val mapView: TextureMapView,
        val savedInstanceState: Bundle?,
        var mapLifecycle: Lifecycle,
        ) : DefaultLifecycleObserver {

  /**
   * Configured through the receiver lambda of initMap; callback properties have private setters,
   * so they are assigned only through the matching builder functions.
   */
  class Options {
    /**
     * Shared flag: map touches set it to true and marker clicks set it to false, and both camera
     * callbacks receive its current value, so it stays true until the next marker click.
     */
    var isFromUser = false
    /**
     * When true, the camera jumps to the stored last location once the map has loaded.
     */
    var isMoveToLastPoint = true

    var onMyLocationChange: ((Location) -> Unit)? = null
      private set
    var onCameraChangeStart: ((CameraPosition, Boolean) -> Unit)? = null
      private set
    var onCameraChangeFinish: ((CameraPosition, Boolean) -> Unit)? = null
      private set
    var onMarkerClick: ((Marker) -> Boolean)? = null
      private set
    var onDrivingRoute: ((DriveRouteResult) -> Unit)? = null
      private set

    fun onMyLocationChange(block: ((Location) -> Unit)?) {
      onMyLocationChange = block
    }

    fun onCameraChangeStart(block: ((CameraPosition, Boolean) -> Unit)?) {
      onCameraChangeStart = block
    }

    fun onCameraChangeFinish(block: ((CameraPosition, Boolean) -> Unit)?) {
      onCameraChangeFinish = block
    }

    fun onMarkerClick(block: (Marker) -> Boolean) {
      onMarkerClick = block
    }

    fun onDrivingRoute(block: (DriveRouteResult) -> Unit) {
      onDrivingRoute = block
    }
  }

  private var mContext: Context? = null
  private var mOptions: Options? = null

  /**
   * Set by enableMyLocation; stays null until location display is turned on.
   */
  var myLocationStyle: MyLocationStyle? = null

  /**
   * Each descriptor decodes its resource bitmap only on first access, so unused icons are never
   * loaded.
   */
  val myPointDescriptor by lazy { createMyPointDescriptor() }
  val mStartDescriptor by lazy { createMStartDescriptor() }
  val mNewStartDescriptor by lazy { createMNewStartDescriptor() }
  val mEndDescriptor by lazy { createMEndDescriptor() }
  val mNewEndDescriptor by lazy { createMNewEndDescriptor() }
  val mCarDescriptor by lazy { createMCarDescriptor() }
  val mRouteGreenDescriptor by lazy { createMRouteGreenDescriptor() }
  val mRouteGrayDescriptor by lazy { createMRouteGrayDescriptor() }
  val mEndDotDescriptor by lazy { createMEndDotDescriptor() }
  val mStartDotDescriptor by lazy { createMStartDotDescriptor() }

  private fun createMyPointDescriptor() = BitmapDescriptorFactory.fromResource(R.mipmap.map_my_point)
  private fun createMStartDescriptor() = BitmapDescriptorFactory.fromResource(R.mipmap.map_start)
  private fun createMNewStartDescriptor() = BitmapDescriptorFactory.fromResource(R.mipmap.map_new_start)
  private fun createMEndDescriptor() = BitmapDescriptorFactory.fromResource(R.mipmap.map_end)
  private fun createMNewEndDescriptor() = BitmapDescriptorFactory.fromResource(R.mipmap.map_new_end)
  private fun createMCarDescriptor() = BitmapDescriptorFactory.fromResource(R.mipmap.map_car)
  private fun createMRouteGreenDescriptor() = BitmapDescriptorFactory.fromResource(R.mipmap.map_route_green)
  private fun createMRouteGrayDescriptor() = BitmapDescriptorFactory.fromResource(R.mipmap.map_route_gray)
  private fun createMEndDotDescriptor() = BitmapDescriptorFactory.fromResource(R.mipmap.map_end_dot)
  private fun createMStartDotDescriptor() = BitmapDescriptorFactory.fromResource(R.mipmap.map_start_dot)

  /**
   * Positions added through addMarker; used both to skip duplicates and as the bounds input for
   * overviewMarker.
   */
  val mapMarkers = mutableListOf<LatLng?>()
  /**
   * Markers registered by the caller through addMarkerView; overviewMarkerView fits the camera
   * around their positions.
   */
  val mapMarkerViews = mutableListOf<Marker?>()

  /**
   * With no options, no map listeners are wired and mOptions stays null, so driving route results
   * are dropped.
   */
  fun initMap(options: Options? = null) {
    mapLifecycle.addObserver(this)
    mapView.context.setMapStyle()
    mContext = mapView.context
    if (options != null) {
      applyOptions(options)
    }
  }

  fun initMap(block: Options.() -> Unit) = initMap(Options().apply(block))

  /**
   * Keeps the options for the route search listener, then attaches the listeners that read them.
   */
  private fun applyOptions(options: Options) {
    mOptions = options
    if (options.isMoveToLastPoint) {
      // Runs after the map has loaded; a stored latitude of zero or below falls back to the fixed
      // coordinates, otherwise the camera jumps to the stored point at ZOOM_LEVEL.
      map.addOnMapLoadedListener {
        if (options.isMoveToLastPoint) {
          val lng = "lastLocation".mmkvDecodeString().toLatLng()
          if (lng.latitude <= 0.0) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(39.909187, 116.397451), ZOOM_LEVEL))
          } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(lng, ZOOM_LEVEL))
          }
        }
      }
    }
    // Location display is turned on only when a location callback was supplied.
    if (options.onMyLocationChange != null) {
      enableMyLocation(options.onMyLocationChange!!)
    }
    if (options.onMarkerClick != null) {
      // Clears isFromUser so that a camera move which follows a marker click is reported as not
      // user-driven; the click counts as handled only if the callback returns true.
      map.addOnMarkerClickListener { marker ->
        options.isFromUser = false
        options.onMarkerClick?.invoke(marker) ?: false
      }
    }
    map.addOnMapTouchListener {
      options.isFromUser = true
    }
    map.addOnCameraChangeListener(object : AMap.OnCameraChangeListener {
      override fun onCameraChange(position: CameraPosition?) {
        position?.let { options.onCameraChangeStart?.invoke(it, options.isFromUser) }
      }

      override fun onCameraChangeFinish(position: CameraPosition?) {
        position?.let { options.onCameraChangeFinish?.invoke(it, options.isFromUser) }
      }
    })
  }

  /**
   * Style files are copied on a background thread only if they are not already present, so the
   * copy happens once per install; the UI settings below are applied at once, before the copy
   * finishes.
   */
  private fun Context.setMapStyle() {
    val directory = File(filesDir, "map")
    val stylePath = directory.path + File.separator + "style.data"
    val extraPath = directory.path + File.separator + "style_extra.data"
    // Copy the custom style files out of the assets once, then apply them on the main thread
    this@MapManager.doAsync {
      if (!File(stylePath).exists()) {
        assets.copyToSDCard("style.data", directory)
      }
      if (!File(extraPath).exists()) {
        assets.copyToSDCard("style_extra.data", directory)
      }
      onComplete {
        map.setCustomMapStyle(
            CustomMapStyleOptions()
                .setEnable(true)
                .setStyleDataPath(stylePath)
                .setStyleExtraPath(extraPath)
        )
      }
    }
    map.uiSettings?.apply {
      isZoomControlsEnabled = false
      isScaleControlsEnabled = false
      isRotateGesturesEnabled = false
      isTiltGesturesEnabled = false
      logoPosition = 0
    }
  }

  /**
   * Every non-null fix is saved as "lat,lng", but the callback only gets fixes with both
   * coordinates non-zero; a fix at 0.0,116.4 is stored yet not forwarded.
   */
  fun enableMyLocation(onMyLocationChange: (Location) -> Unit = {}) {
    println("MapManager.enableMyLocation")
    myLocationStyle = MyLocationStyle()
        .myLocationType(5)
        .myLocationIcon(myPointDescriptor)
        .anchor(0.5F, 0.5F)
        .strokeWidth(0F)
        .radiusFillColor(Color.TRANSPARENT)
        .showMyLocation(true)
    map.myLocationStyle = myLocationStyle
    map.isMyLocationEnabled = true
    map.setOnMyLocationChangeListener {
      if (it != null) {
        MMKV.defaultMMKV().encode("lastLocation", "${it.latitude},${it.longitude}")
      }
      if (it != null && it.latitude != 0.0 && it.longitude != 0.0) {
        onMyLocationChange(it)
      }
    }
  }

  /**
   * Adds a camera listener separate from the one in applyOptions; these callbacks do not receive
   * the isFromUser flag.
   */
  fun enableCameraChange(onCameraChangeStart: ((CameraPosition) -> Unit)?, onCameraChangeFinish: ((CameraPosition) -> Unit)?) {
    map.addOnCameraChangeListener(object : AMap.OnCameraChangeListener {
      override fun onCameraChange(position: CameraPosition?) {
        position?.let { onCameraChangeStart?.invoke(it) }
      }

      override fun onCameraChangeFinish(position: CameraPosition?) {
        position?.let { onCameraChangeFinish?.invoke(it) }
      }
    })
  }

  /**
   * Saves the target as the last location before moving; with isZoom false the current zoom level
   * is kept.
   */
  fun moveToPoint(latLng: LatLng?, isZoom: Boolean = true, isAnim: Boolean = true) {
    mmkvEncode("lastLocation", "${latLng?.latitude},${latLng?.longitude}")
    val update = if (isZoom) {
      CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_LEVEL)
    } else {
      CameraUpdateFactory.newLatLng(latLng)
    }
    if (isAnim) {
      map.animateCamera(update)
    } else {
      map.moveCamera(update)
    }
  }

  /**
   * Offsets are in pixels from the view centre; a 1080x1920 view with offsets (0, -200) puts the
   * map centre at screen point (540, 760).
   */
  fun setCenterOffset(xOffset: Int, yOffset: Int) {
    map.setPointToCenter(mapView.width / 2 + xOffset, mapView.height / 2 + yOffset)
  }

  /**
   * Duplicates are detected by LatLng equality, so a second marker at the same position is ignored
   * even if its icon differs; the created Marker is not kept.
   */
  fun addMarker(start: LatLng?, bitmapDescriptor: BitmapDescriptor, x: Float = 0.5F, y: Float = 0.5F) {
    if (mapMarkers.contains(start)) return else mapMarkers.add(start)
    val options = MarkerOptions().position(start).anchor(x, y).icon(bitmapDescriptor)
    map.addMarker(options)
  }

  fun addMarkerView(marker: Marker) {
    mapMarkerViews.add(marker)
  }

  /**
   * Holds only the overlay made by the most recent single-marker addSmoothMarker call; earlier
   * ones are no longer reachable here.
   */
  var smoothMarkers: MovingPointOverlay? = null

  /**
   * Adds a non-clickable car marker that fades in over 1200 ms, wraps it in a MovingPointOverlay
   * and makes it the current smoothMarkers target.
   */
  fun addSmoothMarker(position: LatLng, angle: Float = 0F): MovingPointOverlay {
    val marker = map.addMarker(MarkerOptions().icon(mCarDescriptor).anchor(0.5F, 0.5F).position(position).rotateAngle(angle).infoWindowEnable(false))
    marker.isClickable = false
    val animation = AlphaAnimation(0F, 1F)
    animation.duration = 1200
    animation.interpolator = LinearInterpolator()
    marker.setAnimation(animation)
    marker.startAnimation()
    val smoothMarker = MovingPointOverlay(map, marker)
    smoothMarkers = smoothMarker
    return smoothMarker
  }

  /**
   * Does nothing until addSmoothMarker has run; the duration must be written before
   * startSmoothMove so that it applies to this move.
   */
  fun moveSmoothMarker(from: LatLng, to: LatLng, duration: Long) {
    smoothMarkers?.apply {
      setPoints(arrayListOf(from, to))
      // The move duration is written straight into the overlay's private field
      val field = MovingPointOverlay::class.java.getDeclaredField("duration")
      field.isAccessible = true
      field.set(this, duration)
      startSmoothMove()
    }
  }

  /**
   * Fades from 0.5 to 0 opacity while scaling from 1x to 3.5x over 2000 ms, with a repeat count of
   * -1 so the ripple keeps repeating; a null marker leaves nothing animated.
   */
  fun rippleMarker(breatheMarker: Marker?) {
    val set = AnimationSet(true)
    val alpha = AlphaAnimation(0.5F, 0F)
    alpha.duration = 2000
    alpha.repeatCount = -1
    val scale = ScaleAnimation(1F, 3.5F, 1F, 3.5F)
    scale.duration = 2000
    scale.repeatCount = -1
    set.addAnimation(alpha)
    set.addAnimation(scale)
    set.interpolator = LinearInterpolator()
    breatheMarker?.setAnimation(set)
    breatheMarker?.startAnimation()
  }

  /**
   * Fits the camera to every position in mapMarkers with padding of 50 dp left, 180 dp right, 50
   * dp top and 330 dp bottom, passed in left, right, top, bottom order.
   */
  fun overviewMarker() {
    if (mapMarkers.isEmpty()) return
    val builder = LatLngBounds.builder()
    mapMarkers.forEach {
      builder.include(it)
    }
    val bounds = builder.build()
    val left = mapView.context.dip(50)
    val top = mapView.context.dip(50)
    val right = mapView.context.dip(180)
    val bottom = mapView.context.dip(330)
    map.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(bounds, left, right, top, bottom))
  }

  /**
   * A single marker is centred at zoom 12 instead of fitted to bounds; with several, the sides get
   * 80 dp padding and top and bottom take the caller's pixel values.
   */
  fun overviewMarkerView(top: Int, bottom: Int) {
    if (mapMarkerViews.isEmpty()) return
    if (mapMarkerViews.size == 1) {
      val update = CameraUpdateFactory.newLatLngZoom(mapMarkerViews[0]?.position, 12F)
      map.animateCamera(update)
    } else {
      val builder = LatLngBounds.builder()
      mapMarkerViews.forEach {
        builder.include(it?.position)
      }
      val bounds = builder.build()
      val left = mapView.context.dip(80)
      val right = mapView.context.dip(80)
      val update = CameraUpdateFactory.newLatLngBoundsRect(bounds, left, right, top, bottom)
      map.animateCamera(update)
    }
  }

  /**
   * Moving overlays keyed by caller id; adding with an id already in use replaces the entry,
   * leaving the earlier overlay on the map but out of reach of move and remove.
   */
  val smoothMarkerList = mutableMapOf<Int, MovingPointOverlay>()

  /**
   * Same fade-in setup as the single-marker variant, but with the caller's icon, stored under id
   * rather than in smoothMarkers.
   */
  fun addSmoothMarker(id: Int, icon: BitmapDescriptor, position: LatLng, angle: Float = 0F): MovingPointOverlay {
    val marker = map.addMarker(MarkerOptions().icon(icon).anchor(0.5F, 0.5F).position(position).rotateAngle(angle).infoWindowEnable(false))
    marker.isClickable = false
    val animation = AlphaAnimation(0F, 1F)
    animation.duration = 1200
    animation.interpolator = LinearInterpolator()
    marker.setAnimation(animation)
    marker.startAnimation()
    val smoothMarker = MovingPointOverlay(map, marker)
    smoothMarkerList[id] = smoothMarker
    println("MapManager.add => $smoothMarker $id")
    return smoothMarker
  }

  /**
   * An unknown id leaves the map unchanged.
   */
  fun moveSmoothMarker(id: Int, from: LatLng, to: LatLng, duration: Long) {
    val smoothMarker = smoothMarkerList[id]
    println("MapManager.move => $smoothMarker $id")
    smoothMarker?.apply {
      setPoints(arrayListOf(from, to))
      // The move duration is written straight into the overlay's private field
      val field = MovingPointOverlay::class.java.getDeclaredField("duration")
      field.isAccessible = true
      field.set(this, duration)
      startSmoothMove()
    }
  }

  /**
   * Fades the marker out over 1200 ms; only when the fade ends is the overlay destroyed and the id
   * dropped, so it can still be moved during the fade.
   */
  fun removeSmoothMarker(id: Int) {
    val smoothMarker = smoothMarkerList[id]
    println("MapManager.remove => $smoothMarker $id")
    smoothMarker?.apply {
      val animation = AlphaAnimation(1F, 0F)
      animation.duration = 1200
      animation.interpolator = LinearInterpolator()
      // The overlay's object is the Marker it was built with in addSmoothMarker, so this cast
      // holds for overlays created there.
      val represent = `object` as Marker
      represent.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart() {
        }

        override fun onAnimationEnd() {
          smoothMarker.destroy()
          smoothMarkerList.remove(id)
        }
      })
      represent.setAnimation(animation)
      represent.startAnimation()
    }
  }


  /**
   * Only driving results are handled; bus, walk and ride callbacks are left empty.
   */
  private val onRouteSearchListener = object : RouteSearch.OnRouteSearchListener {
    override fun onBusRouteSearched(p0: BusRouteResult?, p1: Int) {

    }

    override fun onDriveRouteSearched(driveRouteResult: DriveRouteResult?, errorCode: Int) {
      // Any code other than 1000 shows a toast with the text from aMapErrorCode, but only if
      // initMap has stored a context.
      if (errorCode != 1000) {
        mContext?.let {
          val toast = Toast.makeText(it, errorCode.aMapErrorCode(), Toast.LENGTH_SHORT)
          toast.show()
        }
        return
      }
      // A successful result is forwarded only if it holds at least one path and an onDrivingRoute
      // callback was set.
      if (driveRouteResult != null && driveRouteResult.paths.size > 0
          && mOptions != null && mOptions?.onDrivingRoute != null) {
        mOptions!!.onDrivingRoute!!(driveRouteResult)
      }
    }

    override fun onWalkRouteSearched(p0: WalkRouteResult?, p1: Int) {

    }

    override fun onRideRouteSearched(p0: RideRouteResult?, p1: Int) {

    }
  }

  /**
   * Each call makes its own RouteSearch; the result arrives asynchronously through
   * onRouteSearchListener and reaches the caller through Options.onDrivingRoute.
   */
  fun drivingRoute(context: Context, start: LatLonPoint?, end: LatLonPoint?) {
    val search = RouteSearch(context)
    search.setRouteSearchListener(onRouteSearchListener)
    val fromAndTo = RouteSearch.FromAndTo(start, end)
    search.calculateDriveRouteAsyn(RouteSearch.DriveRouteQuery(fromAndTo, 2, null, null, ""))
  }

  /**
   * Draws the given path between the result's start and target with node icons hidden and a
   * colourful line; the overlay is returned so that the caller can remove it later.
   */
  fun drivingRouteOverlay(context: Context, route: DriveRouteResult, drivePath: DrivePath, pointList: List<LatLonPoint>? = null): DrivingRouteOverlay {
    val drivingRouteOverlay = DrivingRouteOverlay(
        context,
        map,
        drivePath,
        route.startPos,
        route.targetPos,
        null
    )
    drivingRouteOverlay.setNodeIconVisibility(false)
    drivingRouteOverlay.setIsColorfulLine(true)
    drivingRouteOverlay.removeFromMap()
    drivingRouteOverlay.addToMap()
    return drivingRouteOverlay
  }

  /**
   * Needs initMap to have run, because the 8 dp line width is converted with the stored context.
   */
  fun drawPolyline(list: List<LatLng>): Polyline {
    val polylineOptions = PolylineOptions()
    polylineOptions.width(mContext!!.dip(8).toFloat())
    polylineOptions.color(Color.parseColor("#4FD27D"))
    polylineOptions.addAll(list)
    return map.addPolyline(polylineOptions)
  }

  companion object {
    /**
     * Zoom used by moveToPoint and by the camera jump to the last location.
     */
    const val ZOOM_LEVEL = 17.5F
  }

  /**
   * Read from the view on every access, not cached.
   */
  val map: AMap
    get() = mapView.map

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  fun onMapDestroy() {
    mapView.onDestroy()
    myPointDescriptor.clone()
    mStartDescriptor.clone()
    mEndDescriptor.clone()
    mCarDescriptor.clone()
    mNewEndDescriptor.clone()
    mNewStartDescriptor.clone()
    mRouteGreenDescriptor.clone()
    mRouteGrayDescriptor.clone()
  }

  /**
   * Each override passes the matching lifecycle event on to the map view; onCreate hands over the
   * saved state given to the constructor.
   */
  override fun onCreate(owner: LifecycleOwner) {
    println("MapManager.onCreate => onCreate")
    super.onCreate(owner)
    mapView.onCreate(savedInstanceState)
  }

  override fun onResume(owner: LifecycleOwner) {
    println("MapManager.onResume => onResume")
    super.onResume(owner)
    mapView.onResume()
  }

  override fun onPause(owner: LifecycleOwner) {
    println("MapManager.onPause => onPause")
    super.onPause(owner)
    mapView.onPause()
  }

  override fun onDestroy(owner: LifecycleOwner) {
    println("MapManager.onDestroy => onDestroy")
    super.onDestroy(owner)
    mapView.onDestroy()
  }
}
