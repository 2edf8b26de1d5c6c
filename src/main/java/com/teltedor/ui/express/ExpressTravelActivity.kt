/*
 * Shows one express ride order on a map and drives the whole screen from the order's status code.
 * initialize registers for pushed order messages and requests the order detail, and every reload
 * of that detail goes to the expressOrderInfo observer, which redraws markers, the bottom order
 * panel, notices and the toolbar title for the current status. Socket event 200 and the pay_result
 * bus event (posted by onActivityResult) both trigger that same reload. Socket event 300 carries
 * driver positions that animate a moving car marker and redraw the driving route. orderStatus,
 * startPoint and endPoint are written by the detail observer and read by the message handler, so
 * positions that arrive before the first detail draw no route.
 */
package com.teltedor.ui.express

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DrivePath
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.WalkRouteResult
import com.jeremyliao.liveeventbus.LiveEventBus
import com.teltedor.R
import com.teltedor.app.appViewModel
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.callPhone
import com.teltedor.common.ext.delay
import com.teltedor.common.ext.getScreenWidth
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.ActivityExpressTravelBinding
import com.teltedor.ext.initToolbar
import com.teltedor.ext.sendEvent
import com.teltedor.ext.swapToLatLng
import com.teltedor.ext.swapToPoint
import com.teltedor.ext.toSubLast
import com.teltedor.model.ExpressCarInfo
import com.teltedor.model.NearDriverInfo
import com.teltedor.model.OrderInfo
import com.teltedor.socket.Message
import com.teltedor.socket.netty.MessageManager
import com.teltedor.socket.netty.OrderMessageListener
import com.teltedor.ui.safety.SafetyActivity
import com.teltedor.viewmodel.ExpressViewModel
import com.teltedor.viewmodel.NearDriverViewModel
import com.quabenix.map.aMapErrorCode
import com.quabenix.map.manager.MapManager
import com.quabenix.map.overlay.DrivingRouteOverlay
import com.quabenix.map.toLatLng
import com.quabenix.map.toPoint
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

/**
 * Implements OrderMessageListener so MessageManager can push order events here; the registration
 * made in initialize is undone in onDestroy.
 */
class ExpressTravelActivity : AppActivity<ActivityExpressTravelBinding, ExpressViewModel>(),
    OrderMessageListener {
    private val nearDriverViewModel: NearDriverViewModel by viewModels()
    /**
     * Vehicles from the previous nearby-driver result, compared by id with each new result to
     * decide which car markers to add, move or remove.
     */
    private val oldVehicles = mutableListOf<NearDriverInfo>()
    /**
     * Last status from the order detail; it is null until the first detail arrives and is read by
     * onMessageReceived to pick the route's target.
     */
    var orderStatus: Int? = null
    lateinit var mapManager: MapManager

    /**
     * Fallback number for calls when the call-info request returns nothing or fails.
     */
    var driverPhone: String? = null
    /**
     * Read once from the launching intent's orderId extra; it is null when the extra is missing
     * and is still passed to every detail request.
     */
    private val orderId: String? by lazy { intent?.getStringExtra("orderId") }

    override fun initialize(savedInstanceState: Bundle?) {

        // Paired with removeOrderListener in onDestroy, so this activity receives order events
        // only while it exists.
        MessageManager.instance.addOrderListener(this)
        // The response reaches expressOrderInfo, whose observer sets all later screen state.
        viewModel.expressOrderDetail(orderId)
        initMap(savedInstanceState)
        // This first title is replaced by a status-specific one each time the order detail loads.
        binding.layoutToolbar.toolbar.initToolbar(this, "等待应答") {
            onBackPressed()
        }
        setOnBackEvent {
            onBackPressed()
        }

        binding.btnLocation.notFastClick {
            mapManager.moveToPoint(appViewModel.myLocationLatLng)
        }
        binding.btnSafety.notFastClick {
            startActivity<SafetyActivity>()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }

    override fun observerData() {
        // onActivityResult posts 200 for a successful payment and 400 otherwise; only 200 reloads
        // the order detail, which then carries the new trade status.
        LiveEventBus.get("pay_result", Int::class.javaObjectType).observe(this, Observer {
            if (it == 200) {
                viewModel.expressOrderDetail(orderId)
            }
        })
        viewModel.orderCallInfo.observe(this) { resultState ->
            parseState(resultState, {
                if (it.isNotNullAndEmpty()) {
                    callPhone(it)
                } else {
                    callPhone(driverPhone)
                }
            }, {
                callPhone(driverPhone)
            })
        }
        viewModel.expressOrderInfo.observe(this) { resultState ->
            parseState(
                resultState
            ) { infoData ->
                startPoint = infoData.order?.startPoint?.swapToPoint()
                // Start, end, status and phone are cached in fields because the socket handler and
                // the call fallback read them between reloads.
                endPoint = infoData.order?.endPoint?.swapToPoint()
                orderStatus = infoData.order?.orderStatus
                driverPhone = infoData.order?.driverPhone

                // Anchor 0.5, 1 puts the bottom centre of each icon on its point.
                mapManager.addMarker(startPoint?.toLatLng(), mapManager.mStartDescriptor, 0.5f, 1f)
                mapManager.addMarker(endPoint?.toLatLng(), mapManager.mEndDescriptor, 0.5f, 1f)
                // Removed on every reload so ripple markers do not pile up; statuses 100 and 150
                // create one again in waitingDriver.
                breatheMarker?.remove()
                waitStartMarker?.remove()
                when (infoData.order?.orderStatus) {
                    // Waiting for a driver: orderInfo is set only in this branch, and both the
                    // car-type price split and the nearby-driver query read it.
                    100, 150 -> {
                        showNotice(false)
                        binding.ivPayTips.visibility = View.GONE
                        orderInfo = infoData.order!!
                        carTypeInfo(infoData.order!!)
                        waitingDriver(infoData.order!!)
                        binding.orderState.showOrderCreate(this@ExpressTravelActivity, infoData.order!!)
                    }
                    200 -> {
                        mapManager.addMarker(startPoint?.toLatLng(), mapManager.mStartDescriptor)
                        mapManager.addMarker(endPoint?.toLatLng(), mapManager.mEndDescriptor)
                        // For 200, 210 and 220 the notice bar, the safety and location buttons and
                        // the payment tip are shown, and only the notice text differs.
                        showNotice(true)
                        binding.ivPayTips.visibility = View.VISIBLE
                        binding.tvNotice.text = "司机已接单，将在约定时间接您，请提前做好出行准备"
                        binding.orderState.showOrderTravel(
                            this@ExpressTravelActivity,
                            infoData
                        )
                    }
                    210 -> {
                        showNotice(true)
                        binding.ivPayTips.visibility = View.VISIBLE
                        binding.tvNotice.text = "司机正在努力赶来，请您耐心等待"
                        binding.orderState.showOrderTravel(
                            this@ExpressTravelActivity,
                            infoData
                        )
                    }
                    220 -> {
                        showNotice(true)
                        binding.ivPayTips.visibility = View.VISIBLE

                        binding.tvNotice.text = "司机已到达，请尽快前往上车点"
                        binding.orderState.showOrderTravel(
                            this@ExpressTravelActivity,
                            infoData
                        )

                    }
                    300, 301 -> {
                        showNotice(true)
                        binding.ivPayTips.visibility = View.GONE
                        binding.tvNotice.text = "行程已开始，请全程系好安全带"
                        // During the trip the camera returns to the rider's own location once per
                        // reload.
                        mapManager.moveToPoint(appViewModel.myLocationLatLng)
                        binding.orderState.showOrderTravel(
                            this@ExpressTravelActivity,
                            infoData
                        )
                    }
                    310 -> {
                        showNotice(false)
                        binding.ivPayTips.visibility = View.GONE
                        mapManager.moveToPoint(appViewModel.myLocationLatLng)
                        // tradeStatus 0 shows the pay panel; 1 hides the rider's location dot,
                        // fits the markers after delay(500) and shows the evaluation panel; any
                        // other value leaves the panel as it was.
                        when (infoData.order!!.tradeStatus) {
                            0 -> {
                                binding.orderState.showOrderPay(
                                    this@ExpressTravelActivity,
                                    infoData
                                )
                            }
                            1 -> {
                                mapManager.myLocationStyle?.showMyLocation(false)
                                delay(500) {
                                    mapManager.overviewMarker()
                                }
                                binding.orderState.showOrderEvaluate(
                                    this@ExpressTravelActivity,
                                    infoData
                                )
                            }
                        }

                    }
                    // Completed: hides the location dot, fits the markers after a delay, shows the
                    // evaluation panel and recentres on the rider.
                    400 -> {
                        mapManager.myLocationStyle?.showMyLocation(false)
                        delay(500) {
                            mapManager.overviewMarker()
                        }


                        binding.orderState.showOrderEvaluate(
                            this@ExpressTravelActivity,
                            infoData
                        )
                        mapManager.moveToPoint(appViewModel.myLocationLatLng)
                    }
                    // Cancelled: the notice and tip are hidden, the moving driver marker is
                    // removed and the cancel panel replaces the order panel.
                    500 -> {

                        showNotice(false)
                        binding.ivPayTips.visibility = View.GONE
                        mapManager.myLocationStyle?.showMyLocation(false)
                        delay(500) {
                            mapManager.overviewMarker()
                        }
                        mapManager.overviewMarker()
                        mapManager.smoothMarkers?.removeMarker()
                        binding.orderState.showOrderCancel(
                            this@ExpressTravelActivity,
                            infoData.order!!
                        )
                    }
                }

                // Only status 100 keeps querying nearby vehicles; every other status, 150
                // included, removes their car markers and stops observing the list.
                when (infoData.order?.orderStatus) {
                    100 -> {
                        nearDriverCar()
                    }
                    else -> {
                        mapManager.smoothMarkerList.forEach {
                            it.value.removeMarker()
                        }
                        nearDriverViewModel.nearbyDriverListInfo.removeObservers(this)
                    }
                }

                // Unknown status codes give an empty title.
                var toolbarTitle = when (infoData.order?.orderStatus) {
                    100 -> {
                        "等待应答"
                    }
                    200 -> {
                        "已派单"
                    }
                    210 -> {
                        "等待接驾"
                    }
                    220 -> {
                        "司机已到达"
                    }
                    300, 301 -> {
                        "行程中"
                    }
                    310 -> {
                        "行程结束"
                    }

                    400 -> {
                        "已完成"
                    }
                    500 -> {
                        "已取消"
                    }
                    else -> {
                        ""
                    }
                }
                // The toolbar is set up again with a fresh back handler on every reload.
                binding.layoutToolbar.toolbar.initToolbar(this@ExpressTravelActivity, toolbarTitle) {
                    onBackPressed()
                }
            }
        }
        // Splits the returned car types into those already on the order and those still offered.
        // Example: prices for A, B and C with the order holding B give commonElements [B], the
        // text "B+" passed through toSubLast, and A and C offered for adding.
        viewModel.expressFuturePricesInfo.observe(this) { resultState ->
            parseState(resultState) {
                var infoData = it?.toMutableList() ?: mutableListOf()
                // orderInfo is null until a 100 or 150 detail arrives, and until then every
                // returned type counts as new.
                var existingCarTypes = orderInfo?.carTypes ?: mutableListOf()
                var commonElements = mutableListOf<ExpressCarInfo>()
                infoData.forEachIndexed { index, carInfo ->
                    for (carType in existingCarTypes) {
                        if (carInfo.carTypeId == carType.carTypeId) {
                            commonElements.add(infoData[index])
                        }
                    }
                }
                var carTypeInfo = ""

                commonElements.forEach {
                    carTypeInfo += it.carTypeName + "+"
                }
                infoData.removeAll(commonElements)
                binding.orderState.updateCarType(infoData)
                binding.orderState.updateCarTypeText(carTypeInfo.toSubLast())
            }
        }
        // A successful add of car types reloads the order, so carTypes and the price split are
        // rebuilt from fresh data.
        viewModel.addOrderCarTypeState.observe(this) {
            parseState(it) {
                viewModel.expressOrderDetail(orderId)
            }
        }
    }

    fun carTypeInfo(order: OrderInfo) {
        // orderType 6 maps to 1 and every other type maps to 2 for the price request.
        var orderType = if (order.orderType == 6) 1 else 2
        viewModel.futurePrices(
            orderType,
            order.startCity,
            order.startPoint,
            order.endPoint,
            order.pretype,
            order.createTime
        )
    }


    private fun initMap(savedInstanceState: Bundle?) {
        // mapManager is lateinit and set only here, so the observers' map calls rely on initialize
        // running initMap first.
        mapManager = MapManager(binding.mapView, savedInstanceState, lifecycle)
        val options = MapManager.Options()
        // The location callback is empty; the rider's position is read from appViewModel instead.
        options.onMyLocationChange { }
        mapManager.initMap(
            options
        )
        // The listener stays attached and runs on every layout pass, so the centre is recomputed
        // whenever the map or the panel resizes; a zero height before the first layout is skipped.
        binding.mapView.viewTreeObserver.addOnGlobalLayoutListener {
            if (binding.mapView.height > 0) {
                updateMapZoom()
            }
        }

    }

    /**
     * Without a height, the centre y is the middle of the map area above the order panel, shifted
     * by 100 dp. Example: a 2000 px map, an 800 px panel and 100 dp = 300 px give y = (2000 - 800
     * + 300) / 2 = 750.
     */
    private fun updateMapZoom(height: Int? = null) {
        if (height == null) {
            mapManager.map.setPointToCenter(
                getScreenWidth() / 2, (
                        binding.mapView.height - binding.orderState.height + dip(100)) / 2
            )
        } else {
            mapManager.map.setPointToCenter(
                getScreenWidth() / 2, height
            )
        }
    }

    var breatheMarker: Marker? = null
    /**
     * Places a ripple marker centred on the pickup point and pans there after delay(500); keeping
     * it in breatheMarker lets the next detail reload remove it.
     */
    fun waitingDriver(orderInfo: OrderInfo) {
        val point = orderInfo.startPoint?.swapToLatLng()
        val startPoint = orderInfo.startLocation
        breatheMarker = mapManager.map.addMarker(
            MarkerOptions().position(point)
                .anchor(
                    0.5f, 0.5f
                )
                .icon(BitmapDescriptorFactory.fromView(rippleView()))
        )
        mapManager.rippleMarker(breatheMarker)
        delay(500) {
            mapManager.moveToPoint(point)
        }
    }

    /**
     * The safety button, the location button and the notice bar always share one visibility.
     */
    fun showNotice(visible: Boolean) {
        binding.btnSafety.visibility = if (visible) View.VISIBLE else View.GONE
        binding.btnLocation.visibility = if (visible) View.VISIBLE else View.GONE
        binding.layoutNotice.visibility = if (!visible) View.GONE else View.VISIBLE
    }

    var startPoint: LatLonPoint? = null
    var endPoint: LatLonPoint? = null
    var waitStartMarker: Marker? = null
    /**
     * Inflated without a parent because the view only serves as the source of a marker bitmap
     * through fromView.
     */
    private fun rippleView(): View {
        return LayoutInflater.from(this).inflate(R.layout.view_ripple_marker, null)
    }

    /**
     * Builds a marker view that shows the pickup text beside the start-point icon.
     */
    private fun startPointView(startLocation: String?): View {
        val view =
            LayoutInflater.from(this).inflate(R.layout.view_right_marker, null)
        val textStartPoint = view?.findViewById<TextView>(R.id.text_right)
        val markerIcon = view?.findViewById<ImageView>(R.id.marker_icon)
        textStartPoint?.text = startLocation
        markerIcon?.setImageResource(R.drawable.ic_start_point)
        return view
    }

    /**
     * Set only when the order status is 100 or 150.
     */
    var orderInfo: OrderInfo? = null
    /**
     * Event 300 carries a driver position and event 200 reloads the order detail; other events and
     * a null message are ignored.
     */
    override fun onMessageReceived(msg: Message?) {
        when (msg?.event) {
            300 -> {
                val infoData = msg.body ?: return
                val latlng = LatLng(infoData.latitude, infoData.longitude)
                // Only status 210 routes from the driver to the pickup and only 300 routes from
                // the driver to the destination; 301 and all other states draw no route.
                when (orderStatus) {
                    210 -> {
                        drivingRoute(latlng.toPoint(), startPoint)
                    }
                    300 -> {
                        drivingRoute(latlng.toPoint(), endPoint)
                    }
                    else -> {}
                }
                println("嘎嘎嘎：" + latlng.toPoint() + ":::::" + endPoint)
                // Both lists keep just the last two samples, so index 0 is the previous position
                // or time and index 1 is the newest.
                moveSmoothMarkerLocation.add(latlng)
                moveSmoothMarkerTime.add(infoData.pushTime)
                if (moveSmoothMarkerLocation.size > 2) {
                    moveSmoothMarkerLocation.removeFirst()
                }
                if (moveSmoothMarkerTime.size > 2) {
                    moveSmoothMarkerTime.removeFirst()
                }
                // The first position creates the driver marker; later ones animate from the
                // previous position to the new one over the gap between their push times. Example:
                // push times 1000 and 4000 give a duration of 3000.
                if (mapManager.smoothMarkers == null) {
                    mapManager.addSmoothMarker(latlng, infoData.angle)
                } else {
                    val duration =
                        moveSmoothMarkerTime[1] - moveSmoothMarkerTime[0]
                    mapManager.moveSmoothMarker(
                        moveSmoothMarkerLocation[0],
                        moveSmoothMarkerLocation[1],
                        duration
                    )
                }
            }
            200 -> {
                viewModel.expressOrderDetail(orderId)
            }
        }

    }

    var moveSmoothMarkerLocation = mutableListOf<LatLng>()
    var moveSmoothMarkerTime = mutableListOf<Long>()
    private var drivingMoveRouteOverlay: DrivingRouteOverlay? = null


    /**
     * Each call builds a new RouteSearch and searches asynchronously; the result arrives in
     * onRouteSearchListener.
     */
    private fun drivingRoute(start: LatLonPoint?, end: LatLonPoint?) {
        val routeSearch = RouteSearch(this)

        routeSearch.setRouteSearchListener(onRouteSearchListener)

        val fromAndTo = RouteSearch.FromAndTo(
            start,
            end
        )
        var query = RouteSearch.DriveRouteQuery(
            fromAndTo,
            2,
            null, null, ""
        )
        routeSearch.calculateDriveRouteAsyn(query)
    }

    private val onRouteSearchListener = object : RouteSearch.OnRouteSearchListener {
        override fun onDriveRouteSearched(driveRouteResult: DriveRouteResult?, errorCode: Int) {
            // 1000 is the success code; any other code is shown as a toast through aMapErrorCode
            // and nothing is drawn.
            if (errorCode != 1000) {
                Toast.makeText(this@ExpressTravelActivity, errorCode.aMapErrorCode(), Toast.LENGTH_SHORT).show()
                return
            }
            driveRouteResult?.let {
                // Only the first returned path is drawn; an empty path list leaves the current
                // route in place.
                if (it.paths.size > 0) {
                    val drivePath = it.paths[0]
                    drivingRouteOverlay(it, drivePath)
                }
            }
        }

        override fun onBusRouteSearched(p0: BusRouteResult?, p1: Int) {
        }

        override fun onRideRouteSearched(p0: RideRouteResult?, p1: Int) {
        }

        override fun onWalkRouteSearched(p0: WalkRouteResult?, p1: Int) {
        }
    }
    /**
     * Polylines of drawn routes, trimmed after each add.
     */
    private val polylineList = mutableListOf<Polyline?>()

    private fun drivingRouteOverlay(route: DriveRouteResult, drivePath: DrivePath) {
        val overlay = DrivingRouteOverlay(
            this,
            mapManager.map,
            drivePath,
            route.startPos,
            route.targetPos,
            null
        )
        // The previous route goes before this one takes its place.
        drivingMoveRouteOverlay?.removeFromMap()
        // Stored so that the next search result can take this overlay off the map before drawing
        // its own.
        drivingMoveRouteOverlay = overlay
        //是否显示节点
        overlay.setNodeIconVisibility(false)
        //是否启用颜色
        drivingMoveRouteOverlay?.setIsColorfulLine(true)
        //删除旧线并绘制新线
        drivingMoveRouteOverlay?.removeFromMap()
        drivingMoveRouteOverlay?.addToMap()
        polylineList.add(drivingMoveRouteOverlay?.polyline)
        //每次只保留2条线
        if (polylineList.size == 2) {
            // Example: after the second route the list is [p1, p2]; p1 is removed from the map and
            // from the list, leaving [p2].
            polylineList[0]?.remove()
            polylineList.removeAt(0)
        }
        //缩放地图以显示整条路线
        drivingMoveRouteOverlay?.zoomToSpan(dip(80), dip(80), dip(150), dip(350))
    }


    /**
     * Requests vehicles around the order's start point in its start city, then compares each list
     * the view model posts with the previous one.
     */
    fun nearDriverCar() {
        nearDriverViewModel.queryPeripheralVehicles(orderInfo?.startCity, orderInfo?.startPoint.toString())
        // Each detail reload comes here again; one observer keeps the baseline.
        nearDriverViewModel.nearbyDriverListInfo.removeObservers(this)
        nearDriverViewModel.nearbyDriverListInfo.observe(this) { currentVehicles ->
            if (currentVehicles == null) {
                // A null list is skipped and leaves the baseline unchanged.
                return@observe
            }
            // 添加或更新车辆
            for (currentVehicle in currentVehicles) {
                // Example: an old list [a, b] and a new list [b, c] add a marker for c, move b
                // from its old to its new position with duration 10000, remove a, and keep [b, c]
                // as the new baseline.
                val oldVehicle = oldVehicles.find { it.id == currentVehicle.id }
                if (oldVehicle == null) {
                    mapManager.addSmoothMarker(
                        currentVehicle.id,
                        mapManager.mCarDescriptor,
                        LatLng(currentVehicle.lat, currentVehicle.lng),
                        currentVehicle.angle
                    )
                } else {
                    mapManager.moveSmoothMarker(
                        oldVehicle.id,
                        LatLng(oldVehicle.lat, oldVehicle.lng),
                        LatLng(currentVehicle.lat, currentVehicle.lng),
                        10000
                    )
                }
            }

            // 删除旧车辆
            for (oldVehicle in oldVehicles) {
                if (currentVehicles.none { it.id == oldVehicle.id }) {
                    mapManager.removeSmoothMarker(oldVehicle.id)
                }
            }
            // The baseline is replaced only after both loops, because the removal loop still reads
            // the old list.
            oldVehicles.clear()
            oldVehicles.addAll(currentVehicles)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches addOrderListener in initialize.
        MessageManager.instance.removeOrderListener(this)
    }

    /**
     * Turns the returning screen's pay_result extra into the pay_result bus event. A null intent
     * posts nothing, and any value other than success (case ignored), a missing extra included,
     * posts 400.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) return
        val extras = data.extras
        val payResult = extras?.getString("pay_result")
        if (payResult.equals("success", ignoreCase = true)) {
            sendEvent("pay_result", 200)
        } else {
            sendEvent("pay_result", 400)
        }
    }
}
