/*
 * Drives the express ordering screen: a map whose center pin picks the start point, a creator view
 * holding start, destination and order options, and live markers for nearby vehicles. Location
 * fixes, user camera moves, PoiItem marker taps, the location button and start-address results all
 * go through moveToSpecificPoint. That method recenters the map, pushes the start POI into the
 * creator, requests nearby vehicles and checks the operating scope. Choosing a destination packs
 * the creator's state into an ExpressFuturePrices and opens ExpressPlaceOrderActivity. Each
 * nearby-vehicle update is compared with the previous list, so markers are added, slid or removed
 * rather than rebuilt. mapManager is lateinit, and initialize assigns it by calling initMap first.
 */
package com.teltedor.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.jeremyliao.liveeventbus.LiveEventBus
import com.teltedor.R
import com.teltedor.base.AppFragment
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.delay
import com.teltedor.common.ext.mmkvDecodeString
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.ext.screenWidth
import com.teltedor.databinding.FragmentExpressBinding
import com.teltedor.ext.forbidTouch
import com.teltedor.ext.notFastWithAuthClick
import com.teltedor.ext.createNavigator
import com.teltedor.ext.toSwapLatLonPoint
import com.teltedor.model.NearDriverInfo
import com.teltedor.model.domain.ExpressFuturePrices
import com.teltedor.model.domain.PoiInfo
import com.teltedor.ui.activity.SearchAddressActivity
import com.teltedor.ui.express.AirportActivity
import com.teltedor.ui.express.ExpressPlaceOrderActivity
import com.teltedor.ui.safety.SafetyActivity
import com.teltedor.ui.user.TravelOrderActivity
import com.teltedor.viewmodel.ExpressViewModel
import com.teltedor.viewmodel.MapViewModel
import com.teltedor.viewmodel.NearDriverViewModel
import com.quabenix.map.manager.MapManager
import com.quabenix.map.overlay.RankerOverlay
import com.quabenix.map.toPoint
import com.tencent.bugly.Bugly
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult

class ExpressFragment : AppFragment<FragmentExpressBinding, ExpressViewModel>() {

    private val mapViewModel by viewModels<MapViewModel>()
    private val nearDriverViewModel by viewModels<NearDriverViewModel>()

    /**
     * Snapshot of the last vehicle list drawn, keyed by id; the next update is compared against it
     * to decide which markers to add, move or remove.
     */
    private val oldVehicles = arrayListOf<NearDriverInfo>()

    /**
     * Lazy because it needs binding.mapView, which only exists once the view is bound.
     */
    private val rankerOverlay by lazy {
        RankerOverlay(Bugly.applicationContext, binding.mapView.map)
    }

    private lateinit var mapManager: MapManager
    /**
     * Cleared by a PoiItem marker tap and set again after the delay in moveToSpecificPoint; while
     * false, user camera moves do not start a reverse lookup.
     */
    private var isCameraMoveEnable = true

    override fun initialize(savedInstanceState: Bundle?) {
        initMap(savedInstanceState)
        initTabLayout()

        binding.btnLocation.notFastClick {
            // Recenters on the location cached in MMKV under "lastLocation", zooming in because
            // isZoom is true.
            val point = "lastLocation".mmkvDecodeString().toPoint()
            mapViewModel.queryLocationInfo(point).observe(this) {
                moveToSpecificPoint(it, true)
            }
        }
        binding.btnSafety.notFastWithAuthClick {
            requireActivity().startActivity<SafetyActivity>()
            requireActivity().overridePendingTransition(
                R.anim.slide_in_left,
                R.anim.slide_out_left
            )
        }
        binding.layoutOrderInfo.forbidTouch()
        // Request code 101 marks a start-point search and passes the current start so the search
        // opens on it; onActivityResult routes the result back to moveToSpecificPoint.
        binding.viewExpressCreator.onSelectStartPoi {
            startActivityForResult<SearchAddressActivity>(
                101,
                "cityCode" to it?.cityCode,
                "cityName" to it?.city,
                "poiName" to it?.title,
                "point" to it?.latLonPoint
            )
            requireActivity().overridePendingTransition(
                R.anim.slide_in_left,
                R.anim.slide_out_left
            )
        }
        // Request code 102 marks a destination search, so its result opens the place-order screen
        // instead of moving the map.
        binding.viewExpressCreator.onSelectEndPoi {
            startActivityForResult<SearchAddressActivity>(
                102,
                "cityCode" to it?.cityCode,
                "cityName" to it?.city
            )
            requireActivity().overridePendingTransition(
                R.anim.slide_in_left,
                R.anim.slide_out_left
            )
        }
        binding.layoutActivity.notFastWithAuthClick { }
    }

    override fun needRefreshData() {
        // Re-queries unfinished orders; the answer reaches the expressUnFinishOrder observer
        // below.
        viewModel.expressUnFinishOrder()
    }

    override fun observerData() {
        // A true value posted on the "clear" bus resets the creator view; false is ignored.
        LiveEventBus.get("clear", Boolean::class.javaObjectType).observe(this) {
            if (it) binding.viewExpressCreator.clear()
        }
        viewModel.expressUnFinishOrder.observe(this) { state ->
            parseState(state, {
                // A null list leaves the banner visible and only an empty list hides it, since
                // null?.size == 0 is false. The click listener is set again on every successful
                // result.
                binding.layoutUnOrder.isVisible = !(it?.size == 0)
                binding.layoutUnOrder.notFastWithAuthClick {
                    requireActivity().startActivity<TravelOrderActivity>()
                    requireActivity().overridePendingTransition(
                        R.anim.slide_in_left,
                        R.anim.slide_out_left
                    )
                }
            })
        }
        viewModel.isOperateScopeState.observe(this) {
            parseState(it, { }, { })
        }
        nearDriverViewModel.nearbyDriverListInfo.observe(this) {
            if (it == null) return@observe
            // Example: old {A,B}, new {B,C}. C gets a new marker, B slides from its old to its new
            // position with duration 10000, and A is removed.
            it.forEach { vehicle ->
                val oldVehicle = oldVehicles.firstOrNull { old -> old.id == vehicle.id }
                if (oldVehicle == null) {
                    mapManager.addSmoothMarker(
                        vehicle.id,
                        mapManager.mCarDescriptor,
                        LatLng(vehicle.lat, vehicle.lng),
                        vehicle.angle
                    )
                } else {
                    mapManager.moveSmoothMarker(
                        oldVehicle.id,
                        LatLng(oldVehicle.lat, oldVehicle.lng),
                        LatLng(vehicle.lat, vehicle.lng),
                        10000
                    )
                }
            }
            // Vehicles missing from the new list lose their markers. This has to run before the
            // snapshot is replaced, because it reads the old ids.
            oldVehicles.forEach { old ->
                if (it.none { newVehicle -> old.id == newVehicle.id }) {
                    mapManager.removeSmoothMarker(old.id)
                }
            }
            oldVehicles.clear()
            oldVehicles.addAll(it)
        }
    }

    private fun initMap(savedInstanceState: Bundle?) {
        mapManager = MapManager(binding.mapView, savedInstanceState, lifecycle)
        // Runs on every layout pass so the map's center point follows the order panel height.
        // Example: map 1600, panel 600, pin 80 gives (1000/2)+40 = 540, minus 2dp, at half the
        // screen width.
        binding.layoutOrderInfo.viewTreeObserver.addOnGlobalLayoutListener {
            if (binding.layoutOrderInfo.height > 0) {
                val y = ((binding.mapView.height - binding.layoutOrderInfo.height) / 2 + binding.ivPoint.height / 2)
                mapManager.map.setPointToCenter(mActivity.screenWidth / 2, y - mActivity.dip(2))
            }
        }
        // isFirst is cleared only inside the observer, so each location fix that arrives before
        // the first answer starts its own query.
        var isFirst = true
        // Last camera target handled; a finish event at the same target is skipped so repeated
        // callbacks do not repeat the lookup.
        var cacheLatLng: LatLng? = null
        mapManager.initMap {
            //回到当前位置
            onMyLocationChange { location ->
                if (isFirst) {
                    //查询定位点位置信息
                    mapViewModel.queryLocationInfo(
                        LatLonPoint(
                            location.latitude,
                            location.longitude
                        )
                    ).observe(this@ExpressFragment) {
                        moveToSpecificPoint(it)
                        isFirst = false
                    }
                }
            }

            //地图移动结束
            onCameraChangeFinish { position, isUserAction ->
                if (cacheLatLng == position?.target) return@onCameraChangeFinish
                // The overlay is updated for every new target, including programmatic moves; only
                // user moves go on to the reverse lookup.
                rankerOverlay.onCameraChangeFinish(position)
                if (isUserAction) {
                    if (!isCameraMoveEnable) return@onCameraChangeFinish
                    position?.target?.let { target ->
                        //查询标注点位置信息
                        mapViewModel.queryLocationInfo(target.toPoint()).observe(this@ExpressFragment) {
                            moveToSpecificPoint(it)
                        }
                    }
                }
                cacheLatLng = position?.target
            }

            //点击标注点
            onMarkerClick {
                // Tapping a PoiItem marker uses that POI directly. It disables camera-driven
                // lookup so the resulting move does not replace it with a reverse-geocoded
                // address.
                if (it.`object` is PoiItem) {
                    val poiItem = (it.`object` as PoiItem)
                    isCameraMoveEnable = false
                    moveToSpecificPoint(
                        PoiInfo(
                            poiItem.provinceName,
                            poiItem.cityName,
                            "",
                            poiItem.title,
                            poiItem.adName,
                            poiItem.latLonPoint,
                            poiItem.cityCode,
                            poiItem.adCode
                        )
                    )
                    // True tells the map the click is handled; markers without a PoiItem return
                    // false and keep default handling.
                    return@onMarkerClick true
                }
                return@onMarkerClick false
            }
        }
    }

    /**
     * 地图移动到指定位置
     */
    private fun moveToSpecificPoint(poiInfo: PoiInfo, isZoom: Boolean = false) {
        // A POI without coordinates falls back to (0.0, 0.0).
        val latLng = LatLng(
            poiInfo.latLonPoint?.latitude ?: 0.0,
            poiInfo.latLonPoint?.longitude ?: 0.0
        )
        // The vehicle query takes the position as "longitude,latitude", the reverse of LatLng's
        // order.
        nearDriverViewModel.queryPeripheralVehicles(
            poiInfo.adCode,
            "${poiInfo.latLonPoint?.longitude},${poiInfo.latLonPoint?.latitude}"
        )
        mapManager.moveToPoint(latLng, isZoom)
        // With channel 2 the start goes to the creator's separate airport start slot; other
        // channels use the normal start slot.
        if (binding.viewExpressCreator.channel == 2) {
            binding.viewExpressCreator.updateStartAirportPoiInfo(poiInfo)
        } else {
            binding.viewExpressCreator.updateStartPoiInfo(poiInfo)
        }
        //查询运营区域
        viewModel.isOperateScope(poiInfo.adCode, poiInfo.latLonPoint?.toSwapLatLonPoint())

        // Re-enables camera-driven lookups once the move started above has had time to finish,
        // undoing the marker-tap lock.
        delay(500) {
            isCameraMoveEnable = true
        }
    }

    private fun initTabLayout() {
        val array = arrayListOf("现在", "预约", "接送机", "代叫")
        // Tab index 0–3 selects which creator mode is shown, in the order of the labels above.
        binding.tabLayout.createNavigator(array) {
            when (it) {
                0 -> binding.viewExpressCreator.showExpressNow(this)
                1 -> binding.viewExpressCreator.showExpressAppointment(this)
                2 -> binding.viewExpressCreator.showExpressAircraft(this)
                3 -> binding.viewExpressCreator.showExpressAgency(this)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Results that are not RESULT_OK, or that carry no "poiInfo" extra, are ignored.
            val poiInfo = data?.getParcelableExtra<PoiInfo?>("poiInfo") ?: return
            when (requestCode) {
                // 201 is treated like 101; startAirport forwards whatever code its caller gives,
                // so airport results land here when they use these codes.
                101, 201 -> {//选择出发地
                    moveToSpecificPoint(poiInfo)
                }
                102, 202 -> {//选择目的地
                    // Example: channel 2 with orderType null counts as 1, which is not 5, so the
                    // airport start is used. With orderType 5, or any other channel, the normal
                    // start is used.
                    val startPoint = if (binding.viewExpressCreator.channel == 2) {
                        if ((binding.viewExpressCreator.orderType ?: 1) != 5) binding.viewExpressCreator.startAirportPoiInfo()
                        else binding.viewExpressCreator.startPoiInfo()
                    } else binding.viewExpressCreator.startPoiInfo()
                    requireActivity().startActivity<ExpressPlaceOrderActivity>(
                        "futurePrices" to ExpressFuturePrices().apply {
                            channel = binding.viewExpressCreator.channel
                            // The order's city comes from the start point's adCode, not the
                            // destination's.
                            cityCode = startPoint?.adCode
                            this.startPoint = startPoint
                            endPoint = poiInfo
                            realTime = binding.viewExpressCreator.realTimeType
                            timeMillis = binding.viewExpressCreator.timeMillis
                            passengerPhone = binding.viewExpressCreator.passengerPhone
                            orderType = binding.viewExpressCreator.orderType
                        }
                    )
                    requireActivity().overridePendingTransition(
                        R.anim.slide_in_left,
                        R.anim.slide_out_left
                    )
                }
            }
        }
    }

    /**
     * Public so code holding this fragment can open AirportActivity with its own request code; the
     * result comes back through onActivityResult.
     */
    fun startAirport(code: Int) {
        startActivityForResult<AirportActivity>(code)
        requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }
}
