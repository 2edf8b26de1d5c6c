/*
 * Shows a map centred on a pickup point and lets the user choose a start and end address, open
 * saved routes, and resume an unfinished hitch order. The start point is set from several sources:
 * the first location fix, map drags, marker taps, the locate button, the "startPoi" event and
 * results for request code 101. Each of these updates the start label and asks the view model
 * whether the area's adCode is served. observerData turns view-model states into the not-served
 * notice, the unfinished-order card and the route list, and diffs nearby-driver lists to add, move
 * or remove car markers. The fragment registers for order messages in initialize and unregisters
 * in onDestroyView.
 */
package com.teltedor.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.jeremyliao.liveeventbus.LiveEventBus
import com.teltedor.R
import com.teltedor.base.AppFragment
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.delay
import com.teltedor.common.ext.getScreenWidth
import com.teltedor.common.ext.mmkvDecodeString
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.imageloader.load
import com.teltedor.databinding.FragmentHitchBinding
import com.teltedor.ext.forbidTouch
import com.teltedor.ext.notFastWithAuthClick
import com.teltedor.ext.swapToPoint
import com.teltedor.model.NearDriverInfo
import com.teltedor.model.domain.PoiInfo
import com.teltedor.socket.Message
import com.teltedor.socket.netty.MessageManager
import com.teltedor.socket.netty.OrderMessageListener
import com.teltedor.ui.adapter.CommonRouteAdapter
import com.teltedor.ui.hitch.HitchPlaceOrderActivity
import com.teltedor.ui.hitch.HitchSearchAddressActivity
import com.teltedor.ui.hitch.HitchTravelActivity
import com.teltedor.ui.hitch.HitchWaitAnswerActivity
import com.teltedor.ui.hitch.RouteCollectActivity
import com.teltedor.ui.safety.SafetyActivity
import com.teltedor.ui.welfare.TaxiFareActivity
import com.teltedor.viewmodel.HitchViewModel
import com.teltedor.viewmodel.MapViewModel
import com.teltedor.viewmodel.NearDriverViewModel
import com.quabenix.map.manager.MapManager
import com.quabenix.map.overlay.RankerOverlay
import com.quabenix.map.toPoint
import com.tencent.bugly.Bugly
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals

class HitchFragment : AppFragment<FragmentHitchBinding, HitchViewModel>(), OrderMessageListener {

    /**
     * Scoped to this fragment and used here only through queryPoiSearch, which turns a coordinate
     * into a PoiInfo.
     */
    private val mapViewModel: MapViewModel by viewModels()
    /**
     * Shared with the host activity, so the nearby-driver list comes from activity scope.
     */
    private val nearDriverViewModel: NearDriverViewModel by activityViewModels()

    private lateinit var mapManager: MapManager
    /**
     * Current pickup point; it stays null until the first reverse-geocode result, and it is passed
     * on as "startPoi" and as the "start" of a new order.
     */
    private var startPoiInfo: PoiInfo? = null
    private lateinit var commonRouteAdapter: CommonRouteAdapter

    // Starts activity T from the host activity with the given extras
    private inline fun <reified T : Activity> startActivity(vararg params: Pair<String, Any?>) {
        AnkoInternals.internalStartActivity(requireActivity(), T::class.java, params)
    }

    /**
     * Registration here is paired with removal in onDestroyView, so each new view registers again.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        MessageManager.getInstance().addOrderListener(this)
        initMap(savedInstanceState)
        commonRouteAdapter()
        binding.btnLocation1.load(R.mipmap.ic_activity_gif)
        binding.btnLocation1.notFastWithAuthClick {
            startActivity<TaxiFareActivity>()
            requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
        binding.btnLocation.notFastClick {
            // Reverse-geocodes the coordinate stored under "lastLocation" and recentres the map on
            // the result.
            mapViewModel.queryPoiSearch("lastLocation".mmkvDecodeString().toPoint()).observe(this) { poiInfo ->
                moveToSpecificPoint(poiInfo)
            }
        }
        binding.btnSafety.notFastWithAuthClick {
            startActivity<SafetyActivity>()
            requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
        binding.layoutOrderInfo.forbidTouch()
        binding.btnStart.notFastClick {
            // The start search gets the current start plus a "start" flag, while the end search
            // below gets a "join" flag of "create".
            startActivity<HitchSearchAddressActivity>("startPoi" to startPoiInfo, "start" to "start")
            requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
        binding.btnEnd.notFastWithAuthClick {
            // tvOperation is shown only when the operate check fails, so ending a trip is blocked
            // with a toast for unserved areas.
            if (binding.tvOperation.visibility == View.VISIBLE) {
                Toast.makeText(requireActivity(), "当前城市暂未开通服务", Toast.LENGTH_SHORT).show()
            } else {
                startActivity<HitchSearchAddressActivity>("startPoi" to startPoiInfo, "join" to "create")
                requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
            }
        }
        binding.tvManage.notFastClick {
            startActivity<RouteCollectActivity>()
            requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }

    /**
     * Results arrive through the observers set up in observerData.
     */
    override fun needRefreshData() {
        viewModel.hitchUnfinishOrder()
        viewModel.hitchCollectionOrderList()
    }

    override fun observerData() {
        // A start chosen elsewhere recentres the map and also re-runs the service-area check
        // through moveToSpecificPoint.
        LiveEventBus.get("startPoi", PoiInfo::class.java).observe(this) {
            startPoiInfo = it
            moveToSpecificPoint(it)
            binding.tvStart.text = "${it.city}·${it.title}"
        }
        viewModel.hitchCollectionOrderListInfo.observe(this) {
            parseState(it, { list ->
                commonRouteAdapter.setList(list)
            })
        }
        viewModel.hitchIsOperateInfo.observe(this) {
            // The first lambda handles success and hides the notice; the second handles failure
            // and shows it.
            parseState(it, {
                binding.tvOperation.visibility = View.GONE
            }, {
                binding.tvOperation.visibility = View.VISIBLE
            })
        }
        viewModel.hitchUnfinishOrderInfo.observe(this) {
            parseState(it, { itemData ->
                binding.layoutUnOrder.visibility = if (itemData != null) View.VISIBLE else View.GONE
                binding.layoutUnOrder.notFastWithAuthClick {
                    // Status 100 opens the waiting-for-answer screen, and any other status opens
                    // the travel screen.
                    if (itemData != null && itemData.orderStatus == 100) {
                        startActivity<HitchWaitAnswerActivity>("orderId" to itemData.id)
                        requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                    } else {
                        startActivity<HitchTravelActivity>("orderId" to itemData!!.id)
                        requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                    }
                }
            })
        }
        nearDriverViewModel.nearbyDriverListInfo.observe(this) {
            if (it == null) return@observe
            // Example: if oldVehicles holds [A,B] and the new list is [B,C], then C is added at
            // its position and angle, B slides from its old to its new position over 10000 ms, A
            // is removed, and oldVehicles becomes [B,C].
            for (newDriver in it) {
                val old = oldVehicles.find { oldDriver -> oldDriver.id == newDriver.id }
                if (old == null) {
                    mapManager.addSmoothMarker(newDriver.id, mapManager.mCarDescriptor, LatLng(newDriver.lat, newDriver.lng), newDriver.angle)
                } else {
                    mapManager.moveSmoothMarker(old.id, LatLng(old.lat, old.lng), LatLng(newDriver.lat, newDriver.lng), 10000L)
                }
            }
            for (oldDriver in oldVehicles) {
                val isExist = it.any { newDriver -> newDriver.id == oldDriver.id }
                if (!isExist) {
                    mapManager.removeSmoothMarker(oldDriver.id)
                }
            }
            oldVehicles.clear()
            oldVehicles.addAll(it)
        }
    }

    private fun isOperate(adCode: String) {
        viewModel.hitchIsOperate(adCode)
    }

    /**
     * Created lazily on the first finished camera change, after the map view is bound.
     */
    private val rankerOverlay by lazy { RankerOverlay(Bugly.applicationContext, binding.mapView.map) }
    private fun initMap(savedInstanceState: Bundle?) {
        mapManager = MapManager(binding.mapView, savedInstanceState, lifecycle)
        binding.layoutOrderInfo.viewTreeObserver.addOnGlobalLayoutListener {
            if (binding.layoutOrderInfo.height > 0) {
                // Puts the map's centre point in the middle of the space left above the order
                // panel, offset by half the pin height and raised by 2dp. Example: map 1600, panel
                // 600, pin 60 gives 1000/2 + 30 = 530. The listener reruns on every layout pass
                // while the panel has a height.
                val top = (binding.mapView.height - binding.layoutOrderInfo.height) / 2 + binding.ivPoint.height / 2
                mapManager.map.setPointToCenter(mActivity.getScreenWidth() / 2, top - mActivity.dip(2))
            }
        }
        // 地图相关回调监听
        val mapOptions = MapManager.Options().apply {
            // Both values are captured by the callbacks below and persist across calls.
            var isFirst = true
            var cacheLatLng: LatLng? = null
            onMyLocationChange {
                // Only the first fix geocodes. isFirst is cleared when a result arrives, not when
                // the query starts, so fixes that come before then each start a query.
                if (isFirst) mapViewModel.queryPoiSearch(LatLonPoint(it.latitude, it.longitude)).observe(this@HitchFragment) { poiInfo ->
                    isFirst = false
                    moveToSpecificPoint(poiInfo)
                }
            }
            onCameraChangeFinish { cameraPosition, isCameraMove ->
                if (cacheLatLng == cameraPosition.target) return@onCameraChangeFinish
                rankerOverlay.onCameraChangeFinish(cameraPosition)
                if (isCameraMove) { //地图拖动导致
                    // Set to false by a marker tap so that the camera move it causes does not
                    // replace the tapped POI with a geocoded one; moveToSpecificPoint re-enables
                    // it after 500 ms.
                    if (!isCameraMoveEnable) return@onCameraChangeFinish
                    cameraPosition.target?.apply {
                        // A drag updates the start and the service check without moving the camera
                        // again, unlike moveToSpecificPoint.
                        mapViewModel.queryPoiSearch(this.toPoint()).observe(this@HitchFragment) { poiInfo ->
                            startPoiInfo = poiInfo
                            binding.tvStart.text = "${poiInfo?.city}·${poiInfo?.title}"
                            isOperate(poiInfo?.adCode.toString())
                        }
                    }
                }
                cacheLatLng = cameraPosition.target
            }
            onMarkerClick {
                val item = it.`object`
                // Only markers that carry a PoiItem are handled; returning true consumes the
                // click, and false leaves it to the map's default handling.
                if (item is PoiItem) {
                    isCameraMoveEnable = false
                    // The constructor is positional, with an empty string in the third slot.
                    moveToSpecificPoint(PoiInfo(item.provinceName, item.cityName, "", item.title, item.adName, item.latLonPoint, item.cityCode, item.adCode))
                    return@onMarkerClick true
                }
                return@onMarkerClick false
            }
        }
        mapManager.initMap(mapOptions)
    }

    private var isCameraMoveEnable = true
    private fun moveToSpecificPoint(poiInfo: PoiInfo?) {
        startPoiInfo = poiInfo
        // A null poiInfo or point falls back to 0,0, the label then reads "null·null", and "null"
        // is sent as the adCode.
        val latLng = LatLng(poiInfo?.latLonPoint?.latitude ?: 0.0, poiInfo?.latLonPoint?.longitude ?: 0.0)
        mapManager.moveToPoint(latLng, false)
        binding.tvStart.text = "${poiInfo?.city}·${poiInfo?.title}"
        isOperate(poiInfo?.adCode.toString())
        // Re-enables drag handling only after the programmatic camera move has had time to finish.
        delay(500) {
            isCameraMoveEnable = true
        }
    }

    /**
     * Holds the last driver list, which the next emission is diffed against.
     */
    private var oldVehicles: MutableList<NearDriverInfo> = ArrayList()

    private fun commonRouteAdapter(){
        commonRouteAdapter = CommonRouteAdapter(arrayListOf())
        binding.rvRoute.adapter = commonRouteAdapter
        // The empty view shows when no saved routes are loaded.
        commonRouteAdapter.setEmptyView(R.layout.item_empty_hitch)
        commonRouteAdapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.cl_item) {
                val item = commonRouteAdapter.data[position]
                // Rebuilds the start and end PoiInfo from the route's fields; the stored points
                // pass through swapToPoint before use.
                startActivity<HitchPlaceOrderActivity>("start" to PoiInfo(city = item.startCityName, title = item.startLocation, adCode = item.startCity,
                    businessArea = item.startArea, latLonPoint = item.startPoint?.swapToPoint()),
                    "end" to PoiInfo(city = item.endCityName, title = item.endLocation, adCode = item.endCity,
                        businessArea = item.endArea, latLonPoint = item.endPoint?.swapToPoint()))
                requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without a "poiInfo" extra are ignored, as are request
        // codes other than 101 and 102.
        if (resultCode != Activity.RESULT_OK) return
        val poiInfo: PoiInfo? = data?.getParcelableExtra("poiInfo")
        poiInfo?.let {
            when (requestCode) {
                101 -> {
                    moveToSpecificPoint(it)
                }
                102 -> {
                    // Code 102 treats the result as the destination and opens order placement with
                    // the current start.
                    startActivity<HitchPlaceOrderActivity>("start" to startPoiInfo, "end" to it)
                    requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                }
            }
        }
    }

    override fun onMessageReceived(msg: Message?) {
        // Only event 200 triggers a refetch of the unfinished order; null and other events are
        // ignored.
        if (msg?.event == 200) {
            viewModel.hitchUnfinishOrder()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        MessageManager.getInstance().removeOrderListener(this)
    }
}
