/*
 * Runs the home map screen. It follows the user's location and keeps one start point, which can
 * come from the first location fix, a map drag, a marker tap or a nearby ranker. It also draws
 * nearby cars as animated markers. Start points flow through MapViewModel.startPoi, whose observer
 * moves the camera and asks NearDriverViewModel for cars. lastPoint lets paths that have already
 * placed the camera skip a second move. A bottom sheet holds service tabs built from the app menu;
 * as it slides it shifts the map and pin and sets the padding used to fit a route.
 */
package com.teltedor.ui.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.amap.api.location.AMapLocation
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.PoiItem
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jeremyliao.liveeventbus.LiveEventBus
import com.teltedor.R
import com.teltedor.app.Business
import com.teltedor.common.base.fragment.BaseVBFragment
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.delay
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.imageloader.load
import com.teltedor.databinding.FragmentTravelBinding
import com.teltedor.ext.notFastWithAuthClick
import com.teltedor.ext.openGPSSettings
import com.teltedor.ext.sendEvent
import com.teltedor.ext.tint
import com.teltedor.model.AppMenuInfo
import com.teltedor.model.NearDriverInfo
import com.teltedor.model.domain.PoiInfo
import com.teltedor.socket.Message
import com.teltedor.socket.netty.MessageManager
import com.teltedor.socket.netty.OrderMessageListener
import com.teltedor.ui.dialog.CustomDialog
import com.teltedor.ui.safety.SafetyActivity
import com.teltedor.ui.user.TravelOrderActivity
import com.teltedor.ui.user.UserActivity
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.MainViewModel
import com.teltedor.viewmodel.MapViewModel
import com.teltedor.viewmodel.NearDriverViewModel
import com.teltedor.widget.MyLinePagerIndicator
import com.teltedor.widget.ScaleTransitionPagerTitleView
import com.quabenix.map.manager.LocationManager
import com.quabenix.map.manager.MapManager
import com.quabenix.map.overlay.DrivingRouteOverlay
import com.quabenix.map.overlay.RankerOverlay
import com.quabenix.map.toLatLng
import com.quabenix.map.toPoint
import com.permissionx.guolindev.PermissionX
import com.tencent.bugly.Bugly
import net.lucode.hackware.magicindicator.FragmentContainerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.startActivity
import kotlin.math.abs

class TravelFragment : BaseVBFragment<FragmentTravelBinding>(), OrderMessageListener {
    private val viewModel by activityViewModels<MainViewModel>()

    private val mapViewModel by activityViewModels<MapViewModel>()
    private val nearDriverViewModel by viewModels<NearDriverViewModel>()

    val mapView: TextureMapView by lazy { binding.mapView }

    private lateinit var mapManager: MapManager

    internal var drivingRouteOverlay: DrivingRouteOverlay? = null

    /**
     * Start point last handled by the startPoi and startAirPoi observers. The camera-gesture and
     * first-fix paths also set it, so the observer sees an equal value and does not move the
     * camera again.
     */
    private var lastPoint: LatLng? = null

    /**
     * Latest location fix whose latitude and longitude are both non-zero; it stays null until such
     * a fix arrives, and the location button then does nothing.
     */
    private var myPosition: LatLng? = null

    var locationObserver: Observer<AMapLocation>? = null

    internal lateinit var behavior: BottomSheetBehavior<RelativeLayout>

    /**
     * Padding for fitting a route. It is filled when the sheet collapses and is read by the
     * location button; it stays all zero until the first collapse.
     */
    internal var mapPadding = intArrayOf(0, 0, 0, 0)

    /**
     * Last sheet state reported by the callback in initBottomSheet; -1 until the first change.
     */
    internal var currBehaviorState = -1

    /**
     * Created on first use, with the application context taken from Bugly.
     */
    private val rankerOverlay by lazy {
        RankerOverlay(Bugly.applicationContext, binding.mapView.map)
    }


    private val hints by lazy {
        loadHints()
    }
    /**
     * Title and page pairs in tab order. initFragments fills it and switchPages indexes into it.
     */
    private val fragments = arrayListOf<Pair<String, Fragment>>()

    /**
     * Cars from the previous nearby-driver response, used to tell moved, new and vanished cars
     * apart.
     */
    private val oldVehicles = mutableListOf<NearDriverInfo>()

    /**
     * Gates the gesture-driven address lookup in onCameraChangeFinish; moveToSpecificPoint sets it
     * back to true 500 after each move.
     */
    private var isCameraMoveEnable = true

    override fun initialize(savedInstanceState: Bundle?) {
        // Registers for order socket messages; onDestroy removes the registration.
        MessageManager.instance.addOrderListener(this)
        initMap(savedInstanceState)
        initBottomSheet()
        initHints() // 滚动公告

        // Starts the permission flow; startLocation hides this button first.
        binding.homeClick.notFastClick {
            startLocation()
        }

        binding.btnOrder.notFastWithAuthClick {
            requireActivity().startActivity<TravelOrderActivity>()
            requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

        binding.btnLocation.notFastClick {
            moveToMyPoint(mapPadding)
        }

        binding.btnSafety.notFastWithAuthClick {
            requireActivity().startActivity<SafetyActivity>()
            requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

        binding.btnWelfare.notFastWithAuthClick(TaxiFareClick(this))

        binding.ivHead.notFastClick {
            requireActivity().startActivity<UserActivity>()
        }
        binding.btnOpenLocation.notFastClick {
            activity?.openGPSSettings()
        }

        // Opens this app's system details page so a denied permission can be granted by hand.
        binding.btnAppset.notFastClick {
            val intent = Intent().apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", context?.packageName, null)
            }
            context?.startActivity(intent)
        }

        // Any state other than collapsed, such as expanded or dragging, goes to collapsed;
        // collapsed goes to expanded.
        binding.bottomSheet.btnMenuAll.notFastClick {
            if (behavior.state != BottomSheetBehavior.STATE_COLLAPSED) {
                behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            } else {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        // Posted by startLocation once every location permission is granted. It turns on the
        // my-location layer with the same callback that initMap registers.
        LiveEventBus.get("isLocationGrant", Boolean::class.java).observe(this) {
            if (it){
                mapManager.enableMyLocation(myLocationChange)
            }
        }

    }

    override fun needRefreshData() {
        // Reloads the avatar, falling back to the male placeholder. Unfinished orders are queried
        // only with a non-empty access token.
        binding.ivHead.load(Caches.userInfo?.headUrl, true, R.mipmap.ic_avatar_male)
        if (Caches.accessToken.isNotNullAndEmpty()) {
            viewModel.userUnfinishOrder()
        }
    }

    override fun observerData() {
        viewModel.appMenuInfo.observe(this) {
            parseState(it, AppMenuStateHandler(this))
        }

        viewModel.userUnfinishOrderInfo.observe(this) {
            // A null or false result hides the order banner; only true shows it.
            parseState(it, { isExist ->
                binding.rlOrder.visibility = if (isExist == true) View.VISIBLE else View.GONE
            })
        }

        // 是否运营
        LiveEventBus.get("isOperation", Boolean::class.java).observe(this) {
            binding.tvMarkerHint.text = if (it) "当前城市未开通服务" else "在这里上车"
        }

        // Another screen can post a point here to move the camera without changing the start
        // point.
        LiveEventBus.get("location", LatLng::class.java).observe(this) {
            mapManager.moveToPoint(it)
        }

        mapViewModel.startPoi.observe(this) {
            it ?: return@observe
            val latLng = it.latLonPoint?.toLatLng()
            // Skips the camera move when the new start point equals lastPoint, which the gesture
            // and first-fix paths set in advance; the cars around the point are asked for in both cases.
            // lastPoint is updated either way, and a POI without coordinates stores null.
            if (latLng != lastPoint) {
                moveToSpecificPoint(it)
            } else {
                nearDriverViewModel.queryPeripheralVehicles(it.adCode, "${it.latLonPoint?.longitude},${it.latLonPoint?.latitude}")
            }
            lastPoint = latLng
        }

        // An airport start point only moves the camera, with the POI's isScale, and does not query
        // nearby cars.
        mapViewModel.startAirPoi.observe(this) {
            it ?: return@observe
            val latLng = it.latLonPoint?.toLatLng()
            if (latLng != lastPoint) {
                moveToPoint(it)
            }
            lastPoint = latLng
        }

        // 附近车辆
        nearDriverViewModel.nearbyDriverListInfo.observe(this) {
            // A null list leaves the current markers and oldVehicles as they are.
            it ?: return@observe

            for (info in it) {
                // A car already known is animated from its old to its new coordinates over 10000;
                // an unknown id gets a new car marker at its heading angle.
                oldVehicles.find { it.id == info.id }?.run {
                    mapManager.moveSmoothMarker(
                        this.id,
                        LatLng(this.lat, this.lng),
                        LatLng(info.lat, info.lng),
                        10000
                    )
                } ?: mapManager.addSmoothMarker(
                    info.id,
                    mapManager.mCarDescriptor,
                    LatLng(info.lat, info.lng),
                    info.angle
                )
            }

            // Example: with old cars {A, B} and new {B, C}, B is animated, C is added, A's marker
            // is removed and oldVehicles becomes {B, C}.
            oldVehicles.filter { vehicle -> it.none { it.id == vehicle.id } }.forEach {
                mapManager.removeSmoothMarker(it.id)
            }
            oldVehicles.clear()
            oldVehicles.addAll(it)
        }
    }

    /**
     * Location callback shared by the map options and the isLocationGrant observer. A fix with
     * latitude or longitude exactly 0.0 is ignored entirely.
     */
    private val myLocationChange: (Location) -> Unit = {
        println("TravelFragment.initMap $it")
        if (it.latitude != 0.0 && it.longitude != 0.0) {
            this.myPosition = LatLng(it.latitude, it.longitude)
            // Only the first fix with a non-zero latitude and longitude resolves an address and sets
            // it as the start point, zoomed in. Later fixes only refresh myPosition.
            if (!isFirstLoc) {
                isFirstLoc = true
                // Set before the address lookup, so the startPoi observer skips the camera move
                // and only queries cars.
                lastPoint = this.myPosition
                // myPosition was assigned just above. The resolved address is marked to zoom and
                // published as the start point.
                mapViewModel.queryLocationInfo(myPosition!!.toPoint()).observe(viewLifecycleOwner) {
                    it.isScale = true
                    mapViewModel.updateStartPoi(it)
                }

            }
        }
    }

    /**
     * Flips to true on the first usable fix and never resets here, so later fixes only move
     * myPosition.
     */
    private var isFirstLoc = false

    private fun startLocation() {
        val permissions = mutableListOf<String>()
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The button stays hidden whatever the permission result is.
        binding.homeClick.visibility = View.GONE
        // The explanation dialog is requested only while Caches.isHomeShow is "0". Showing it
        // stores "1", so it appears at most once across launches.
        PermissionX.init(this)
            .permissions(permissions)
            .apply { if (Caches.isHomeShow == "0") explainReasonBeforeRequest() }
            .onExplainRequestReason { scope, deniedList ->
                val dialog = CustomDialog(
                    mActivity,
                    "地理位置权限使用说明",
                    "开启地理位置，用于展示附近车辆，推荐上车点，司机准确接您上车及展示活动政策，并在您下车后极短时限内采集您的位置以保护您的安全！",
                    deniedList
                )
                if (Caches.isHomeShow == "0") {
                    scope.showRequestReasonDialog(dialog)
                    Caches.isHomeShow = "1"
                }
            }.request { allGranted, grantedList, deniedList ->
                if (allGranted) {
                    LocationManager.instance.startLocation()
                    sendEvent("isLocationGrant",true)
                }
            }
    }

    internal fun initTabs(info: List<AppMenuInfo>) {
        val fragmentContainerHelper = FragmentContainerHelper(binding.bottomSheet.tabLayout)
        // Selects the first tab without animation. switchPages(0) needs at least one entry in
        // fragments, which a menu of businesses without a page (出租车 only) does not give.
        fragmentContainerHelper.handlePageSelected(0, false)

        initFragments(info)
        if (fragments.isNotEmpty()) switchPages(0)

        val commonNavigator = CommonNavigator(context)
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            // Titles are captured when the adapter is created, so they match fragments as built
            // just above.
            val titles = fragments.map { it.first }

            override fun getCount(): Int {
                return fragments.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val simplePagerTitleView: ScaleTransitionPagerTitleView =
                    ScaleTransitionPagerTitleView(context, 0.7f)
                simplePagerTitleView.setText(titles[index])
                simplePagerTitleView.textSize = 15f
                simplePagerTitleView.normalColor = Color.parseColor("#666666")//未选择
                simplePagerTitleView.selectedColor = Color.parseColor("#000000")//选择
                simplePagerTitleView.setOnClickListener {
                    // Moves the indicator to the tapped tab and swaps the visible page in one
                    // step.
                    fragmentContainerHelper.handlePageSelected(index)
                    switchPages(index)
                }
                return simplePagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = MyLinePagerIndicator(context).apply {
                    mode = 2
                    lineHeight = context.dip(4).toFloat()
                    lineWidth = context.dip(6).toFloat()
                    roundRadius = lineHeight / 2
                    startInterpolator = AccelerateInterpolator()
                    endInterpolator = DecelerateInterpolator(2.0f)
                    horizontalPadding = 10
                    yOffset = context.dip(3).toFloat()
                    setColors(Color.parseColor("#FF5555"))
                }
                return indicator
            }
        }
        binding.bottomSheet.tabLayout.navigator = commonNavigator
        // Rebuilds the titles now that the navigator is attached.
        commonNavigator.adapter.notifyDataSetChanged()
    }

    private fun initMap(savedInstanceState: Bundle?) {
        // The manager receives the fragment lifecycle and the saved state along with the view.
        mapManager = MapManager(mapView, savedInstanceState, lifecycle)
        val options = MapManager.Options().apply {
            onMyLocationChange(myLocationChange)
            onCameraChangeStart(CameraChangeStartListener)
            // A finished camera move that changed zoom only records the new zoom. Only a move at
            // unchanged zoom refreshes the ranker overlay and may resolve the new centre.
            onCameraChangeFinish { cameraPosition, byGesture ->
                if (lastZoom != cameraPosition.zoom) {
                    lastZoom = cameraPosition.zoom
                } else {
                    rankerOverlay.onCameraChangeFinish(cameraPosition)
                    // The centre is resolved to an address only when the user dragged the map and
                    // isCameraMoveEnable is true; programmatic moves are ignored.
                    if (isCameraMoveEnable && byGesture) {
                        cameraPosition.target?.let {
                            lastPoint = cameraPosition.target

                            mapViewModel.queryLocationInfo(it.toPoint()).observe(viewLifecycleOwner, CameraPoiHandler(this@TravelFragment))
                        }
                    }
                }
            }
            onMarkerClick {
                // Markers without a PoiItem return false and are left unhandled. A POI marker
                // becomes the start point, zoomed in, and returns true.
                val poiItem = it.`object` as? PoiItem ?: return@onMarkerClick false
                mapViewModel.updateStartPoi(
                    PoiInfo(
                        poiItem.provinceName, poiItem.cityName, "",
                        title = poiItem.title,
                        adName = poiItem.adName,
                        latLonPoint = poiItem.latLonPoint,
                        cityCode = poiItem.cityCode,
                        adCode = poiItem.adCode,
                        isScale = true
                    )
                )
                true
            }
        }

        // A ranker found near the camera becomes the start point without zooming, unlike a marker
        // tap.
        rankerOverlay.onDiscoverNearlyRanker {
            mapViewModel.updateStartPoi(
                PoiInfo(
                    it.provinceName, it.cityName, "",
                    title = it.title,
                    adName = it.adName,
                    latLonPoint = it.latLonPoint,
                    cityCode = it.cityCode,
                    adCode = it.adCode,
                    isScale = false
                )
            )
        }

        // Runs after the options and the ranker listener are set up, so the first camera and
        // location events reach them.
        mapManager.initMap(options)
    }

    private fun initBottomSheet() {
        behavior =
            BottomSheetBehavior.from(binding.bottomSheet.root) as BottomSheetBehavior<RelativeLayout>
        // The sheet starts hidden and hideable so it stays out of view until the layout has real
        // heights.
        behavior.isHideable = true
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
        behavior.peekHeight = requireActivity().dip(370)

        // Runs after layout, when toolbar and root heights are measured. The sheet is then made
        // non-hideable and shown collapsed at a 370dp peek.
        binding.toolbar.post {
            behavior.isHideable = false
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            behavior.peekHeight = requireActivity().dip(370)

            // Upper limit for the sheet's height, so it never extends under the toolbar.
            val maxHeight = binding.root.height - binding.toolbar.height

            behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState != BottomSheetBehavior.STATE_DRAGGING) {
                        // Outside a drag, a sheet taller than maxHeight is clamped to it.
                        if (bottomSheet.height > maxHeight) {
                            val layoutParams = bottomSheet.layoutParams
                            layoutParams.height = maxHeight
                            bottomSheet.layoutParams = layoutParams
                        }
                    }
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        // Example: with toolbar height 150 and mapView.translationY -480, the last
                        // two entries are 150 + 480 + 200 = 830 and the first two are 200. An
                        // existing route is then refitted inside these margins.
                        mapPadding[0] = 200
                        mapPadding[1] = 200
                        mapPadding[2] = binding.toolbar.height - mapView.translationY.toInt() + 200
                        mapPadding[3] = binding.toolbar.height - mapView.translationY.toInt() + 200
                        drivingRouteOverlay?.zoomToSpan(
                            mapPadding[0],
                            mapPadding[1],
                            mapPadding[2],
                            mapPadding[3]
                        )
                    }
                    currBehaviorState = newState
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // Styling only changes over the top 30% of the slide. Example: an offset of
                    // 0.85 gives (0.85 - 0.7) / 0.3 = 0.5, half of dip(4) for elevation, and a
                    // button alpha of 127; any offset up to 0.7 gives 0.
                    var percent = slideOffset - 0.7f
                    percent = if (percent > 0) percent / 0.3f else 0f

                    binding.toolbar.elevation = requireActivity().dip(4) * percent
                    binding.btnBack.background?.tint(Color.argb((255 * (1 - percent)).toInt(), 2, 119, 241))
                    binding.btnBack.drawable.tint(
                        Color.argb(
                            255,
                            (255 * (1 - percent)).toInt(),
                            (255 * (1 - percent)).toInt(),
                            (255 * (1 - percent)).toInt()
                        )
                    )
                    binding.btnCity.background?.tint(
                        Color.argb(
                            (255 * (1 - percent)).toInt(),
                            2,
                            119,
                            241
                        )
                    )
                    binding.btnCity.setTextColor(
                        Color.argb(
                            255,
                            (255 * (1 - percent)).toInt(),
                            (255 * (1 - percent)).toInt(),
                            (255 * (1 - percent)).toInt()
                        )
                    )

                    // Above the collapsed position the floating assist view stays one peek height
                    // up. Between collapsed and hidden it follows the sheet; an offset of -0.5
                    // gives half the peek height.
                    if (slideOffset > 0) {
                        binding.assistFloating.setTranslationY(-(1f * behavior.peekHeight))

                    } else {
                        binding.assistFloating.setTranslationY(-((1 + slideOffset) * behavior.peekHeight))
                    }

                    var offset = if (slideOffset > 0) slideOffset else 0f

                    // Shifts the map up by half the gap between the peek height and the toolbar
                    // height. Example: 1110 and 150 give -480. The result is the same at every
                    // slide offset.
                    mapView.translationY =
                        abs(behavior.peekHeight + 0 * offset - binding.toolbar.height) * -1f / 2

                    // The pin and its hint move with the map and sit a further 16dp higher.
                    binding.ivPoint.translationY =
                        abs(behavior.peekHeight + 0 * offset - binding.toolbar.height) * -1f / 2 - requireActivity().dip(
                            16
                        )

                    binding.tvMarkerHint.translationY =
                        abs(behavior.peekHeight + 0 * offset - binding.toolbar.height) * -1f / 2 - requireActivity().dip(
                            16
                        )

                    mapManager.setCenterOffset(0, 0)
                }
            })
        }
    }

    /**
     * Initial zoom compared by onCameraChangeFinish; the first finished move at another zoom is
     * only recorded.
     */
    var lastZoom = 18f

    /**
     * The close button hides the safety banner and stops the scrolling hints.
     */
    private fun initHints() {
        binding.ivClose.notFastClick {
            binding.rlSafety.visibility = View.GONE
            binding.marqueeView.stopFlipping()
        }
        binding.marqueeView.startWithList(hints.toMutableList())
        binding.marqueeView.setOnClickListener {

        }
    }

    /**
     * Missing coordinates reach the map manager as null; isScale decides whether to zoom.
     */
    private fun moveToPoint(it: PoiInfo) {
        mapManager.moveToPoint(it.latLonPoint?.toLatLng(), it.isScale)
    }

    /**
     * Area code of the last position resolved by the location button; nothing else here sets it.
     */
    var adCode: String? = null

    /**
     * When a route is drawn, the button refits the route. Otherwise it resolves myPosition to an
     * address and makes it the start point, zoomed in.
     */
    private fun moveToMyPoint(mapPadding: IntArray) {
        if (drivingRouteOverlay != null) {
            drivingRouteOverlay?.zoomToSpan(
                mapPadding[0],
                mapPadding[1],
                mapPadding[2],
                mapPadding[3]
            )
        } else {
            this.myPosition?.let {
                mapViewModel.queryLocationInfo(it.toPoint())
                    .observe(viewLifecycleOwner) {
                        it.isScale = true
                        mapViewModel.updateStartPoi(it)
                        adCode = it.adCode
                    }
            }
        }
    }

    /**
     * Missing coordinates become 0.0 for the camera move. The car query runs before the camera
     * moves, and the gesture lookup is re-enabled 500 later.
     */
    private fun moveToSpecificPoint(it: PoiInfo) {
        val latLng =
            LatLng(it.latLonPoint?.latitude ?: 0.0, it.latLonPoint?.longitude ?: 0.0)
        nearDriverViewModel.queryPeripheralVehicles(
            it.adCode,
            "${it.latLonPoint?.longitude},${it.latLonPoint?.latitude}"
        )
        mapManager.moveToPoint(latLng, it.isScale)
        delay(500) {
            isCameraMoveEnable = true
        }
    }

    /**
     * Rebuilds the page list in menu order. EXPRESS yields two tabs, its own and 接送机, while any
     * business not listed yields none.
     */
    private fun initFragments(info: List<AppMenuInfo>?) {
        info?.run {
            // A null or empty list leaves the existing tabs untouched.
            if (this.size > 0) {
                fragments.clear()
                for (it in info) {
                    when (it.businessId) {
                        Business.EXPRESS -> fragments.addAll(listOf(it.businessName.toString() to MainExpressFragment(), "接送机" to MainTransferFragment()))
                        Business.INTERCITY -> fragments.add(it.businessName.toString() to MainIntercityFragment())
                        Business.HITCH -> fragments.add(it.businessName.toString() to MainHitchFragment())
                        Business.CHARTERED -> fragments.add(it.businessName.toString() to CharteredFragment())
                    }
                }
            }
        }
    }

    /**
     * Hides every page already added and then shows, or first adds, the chosen one in a single
     * transaction. An index past the end of fragments throws.
     */
    private fun switchPages(index: Int) {
        val ft = childFragmentManager.beginTransaction()
        for (fragment in fragments) {
            val fg = fragment.second
            if (fg.isAdded) {
                ft.hide(fg)
            }
        }
        val fg = fragments[index].second
        if (fg.isAdded) {
            ft.show(fg)
        } else {
            ft.add(R.id.service_container, fg)
        }
        // Commits even if the fragment state has been saved, so that case does not raise an
        // exception.
        ft.commitAllowingStateLoss()
    }

    override fun onMessageReceived(msg: Message?) {
        // Only event 200 is handled. A null message matches no branch.
        when (msg?.event) {
            200 -> {
                // An order message containing 取消, received while logged in, refreshes the
                // unfinished-order banner.
                if (msg?.body?.info?.contains("取消") == true && Caches.accessToken.isNotNullAndEmpty()) {
                    viewModel.userUnfinishOrder()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        MessageManager.instance.removeOrderListener(this)
    }
}
