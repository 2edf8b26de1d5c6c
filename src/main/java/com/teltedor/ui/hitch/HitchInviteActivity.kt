/*
 * Shows a passenger one driver's hitch trip, draws that trip on a map and sends the driver an
 * invite. The order ids and the starting invite status come from the intent extras. The status
 * sets the confirm button's first label, and from then on that label text decides what a tap does.
 * Trip details arrive as observed view-model state: they fill the text views and map markers, then
 * start an asynchronous drive-route search whose result is drawn as a textured polyline. A socket
 * order listener, added in initialize and removed in onDestroy, updates the screen when the driver
 * accepts or declines.
 */
package com.teltedor.ui.hitch

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.maps.utils.SpatialRelationUtil
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.WalkRouteResult
import com.teltedor.R
import com.teltedor.app.appViewModel
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.delay
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.imageloader.load
import com.teltedor.ext.stampToMonthHour
import com.teltedor.ext.swapToLatLng
import com.teltedor.ext.swapToPoint
import com.teltedor.model.OrderInfo
import com.teltedor.model.TbOrderInvite
import com.teltedor.socket.Message
import com.teltedor.socket.netty.MessageManager
import com.teltedor.socket.netty.OrderMessageListener
import com.teltedor.databinding.ActivityHitchInviteBinding
import com.teltedor.viewmodel.HitchViewModel
import com.quabenix.map.aMapErrorCode
import com.quabenix.map.convertHitchToKilometre
import com.quabenix.map.manager.MapManager
import com.quabenix.map.util.AMapUtil
import org.jetbrains.anko.startActivity

class HitchInviteActivity : AppActivity<ActivityHitchInviteBinding, HitchViewModel>(),
    OrderMessageListener {
    /**
     * Read from the extras on first access; stays null if the intent has no such extra.
     */
    private val orderId: String? by lazy { intent?.extras?.getString("orderId") }
    private val driverOrderId: String? by lazy { intent?.extras?.getString("driverOrderId") }
    /**
     * The when below handles only "2", "0" and null; any other value leaves the button as the
     * layout defines it.
     */
    private val inviteStatus: String? by lazy { intent?.extras?.getString("inviteStatus") }
    lateinit var mapManager: MapManager
    /**
     * A single instance reused across taps; each invite tap overwrites its fields before sending.
     */
    private val params = TbOrderInvite()
    override fun initialize(savedInstanceState: Bundle?) {
        // This registration is balanced by removeOrderListener in onDestroy, so socket messages
        // reach this screen only while it exists.
        MessageManager.getInstance().addOrderListener(this)
        binding.btnUp.notFastClick {
            onBackPressed()
        }
        initMap(savedInstanceState)
        // Status "2" gives the same return label and visible cancel area that a declined-invite
        // message sets in onMessageReceived.
        when (inviteStatus) {
            "2" -> {
                binding.btnConfirm.text = "返回"
                binding.llCancel.visibility = View.VISIBLE
                binding.btnConfirm.setBackgroundResource(R.drawable.shape_gradient_round_darkblue)
            }
            "0" -> {
                binding.btnConfirm.text = "已发送通知，等待车主接单"
                binding.btnConfirm.setBackgroundResource(R.drawable.shape_gradient_round_darkblue)
            }
            null -> {
                binding.btnConfirm.text = "邀请车主接单"
                binding.btnConfirm.setBackgroundResource(R.drawable.selector_round_10_action_orange)
            }
        }
        // The label text is the state here, so any label string changed in one place must also be
        // changed in this when, in observerData and in onMessageReceived.
        binding.btnConfirm.notFastClick {
            when (binding.btnConfirm.text) {
                "邀请车主接单" -> {
                    // The ids come from the intent, and the address and location come from the
                    // shared app view model as they are at tap time.
                    params.orderId = orderId
                    params.driverOrderId = driverOrderId
                    params.address = appViewModel.paramsAddress
                    params.point = appViewModel.paramsLocation
                    viewModel.hitchInviteDriver(params)
                }
                "已发送通知，等待车主接单" -> {
                }
                "返回" -> onBackPressed()
            }
        }
    }

    /**
     * Only requests the details; the result comes back through hitchInviteDriverDetailInfo in
     * observerData.
     */
    override fun needRefreshData() {
        viewModel.hitchInviteDriverDetail(orderId, driverOrderId)
    }

    override fun observerData() {
        viewModel.hitchInviteDriverInfo.observe(this, {
            // After a successful invite the label switches to the waiting text, so later taps hit
            // the empty branch and nothing is sent again.
            parseState(it, {
                binding.btnConfirm.text = "已发送通知，等待车主接单"
                binding.btnConfirm.setBackgroundResource(R.drawable.shape_gradient_round_darkblue)
            }, {
                Toast.makeText(this, it.errorMsg, Toast.LENGTH_SHORT).show()
            })
        })
        viewModel.hitchInviteDriverDetailInfo.observe(this, {
            parseState<OrderInfo?>(it, {
                it ?: return@parseState
                binding.ivImg.load(it?.headUrl, true)
                binding.tvName.text = it?.driverName
                // String templates print a missing value as the text "null".
                binding.tvLevel.text = "${it?.driverLevel}"
                binding.tvCar.text = "${it?.vehicleColor}·${it?.brand}${it?.series}"
                // A null body shows nothing (the guard above); a missing endPretime leaves the time
                // empty.
                binding.tvTime.text = it.endPretime?.stampToMonthHour()
                binding.tvStart.text = "${it.startCityName}·${it.startLocation}"
                binding.tvEnd.text = "${it.endCityName}·${it.endLocation}"
                binding.tvSMileage.text =
                    it.startLocationMileage?.toFloat()?.convertHitchToKilometre()
                binding.tvEMileage.text =
                    it.endLocationMileage?.toFloat()?.convertHitchToKilometre()
                binding.tvPercentage.text = "顺路${it.percentage}%"
                // A null percentage counts as 0. A value of 60 turns the text orange, while 50
                // stays gray because the test is strictly greater.
                if ((it.percentage ?: 0) > 50)
                    binding.tvPercentage.setTextColor(Color.parseColor("#FF9E39"))
                else
                    binding.tvPercentage.setTextColor(Color.parseColor("#999999"))
                // An empty or null remark hides the view and sets its text to an empty string.
                binding.tvRemark.text =
                    if (it.orderRemark != "" && it.orderRemark != null) "车主备注：${it.orderRemark}" else {
                        binding.tvRemark.visibility = View.GONE; ""
                    }
                // Set only when a reason exists; otherwise tvWaitTime1 keeps whatever text it
                // already had.
                if (it.rejectReason.isNotNullAndEmpty()) {
                    binding.tvWaitTime1.text = "取消原因:${it.rejectReason}"
                }
                // Formats to two decimals, e.g. an orderFee of 12.5 shows as ￥12.50.
                binding.tvPrice.text = "￥" + String.format("%.2f", it.orderFee?.toDouble())
                // The driver's start and end are drawn as dots. The passenger's own points use
                // anchor 0.5, 1.0, which puts the icon's bottom centre on the point.
                val startPoint = it.startPoint?.swapToLatLng()
                mapManager.addMarker(startPoint, mapManager.mStartDotDescriptor)
                val endPoint = it.endPoint?.swapToLatLng()
                mapManager.addMarker(endPoint, mapManager.mEndDotDescriptor)
                val userStartPoint = it.userStartPoint?.swapToLatLng()
                mapManager.addMarker(userStartPoint, mapManager.mNewStartDescriptor, 0.5f, 1.0f)
                val userEndPoint = it.userEndPoint?.swapToLatLng()
                mapManager.addMarker(userEndPoint, mapManager.mNewEndDescriptor, 0.5f, 1.0f)
                // The same four points are converted again to LatLonPoint, the type the route
                // search expects.
                val startPoint1 = it.startPoint?.swapToPoint()
                val endPoint1 = it.endPoint?.swapToPoint()
                val userStartPoint1 = it.userStartPoint?.swapToPoint()
                val userEndPoint1 = it.userEndPoint?.swapToPoint()
                // Routes from the driver's start to the driver's end, passing through the
                // passenger's points.
                drivingRoute(startPoint1, endPoint1, userStartPoint1, userEndPoint1)
            }, {
                Toast.makeText(this, it.errorMsg, Toast.LENGTH_SHORT).show()
            })
        })
    }

    private fun initMap(savedInstanceState: Bundle?) {
        val mapView = binding.mapView
        // mapManager is lateinit, so it must be built here before any detail result adds markers
        // or polylines.
        mapManager = MapManager(mapView, savedInstanceState, lifecycle)
        val options = MapManager.Options()
        options.onMyLocationChange { }
        mapManager.initMap(options)
    }

    /**
     * 开始算算路，路劲规划
     */
    fun drivingRoute(
        startPoint: LatLonPoint?,
        endPoint: LatLonPoint?,
        userStartPoint: LatLonPoint?,
        userEndPoint: LatLonPoint?
    ) {
        val mRouteSearch = RouteSearch(this)
        val fromAndTo = RouteSearch.FromAndTo(startPoint, endPoint)
        // Waypoint order matters: the route visits the passenger's start first, then the
        // passenger's end.
        val passlist = arrayListOf(userStartPoint, userEndPoint)
        // No avoid polygons are given (null) and the avoid-road string is empty.
        val query = RouteSearch.DriveRouteQuery(fromAndTo, 2, passlist, null, "")
        mRouteSearch.calculateDriveRouteAsyn(query)
        val options = PolylineOptions().width(45f)
        mRouteSearch.setRouteSearchListener(object : RouteSearch.OnRouteSearchListener {
            override fun onBusRouteSearched(result: BusRouteResult?, errorCode: Int) {
            }

            /**
             * 分析驾车
             */
            override fun onDriveRouteSearched(
                result: DriveRouteResult?,
                errorCode: Int
            ) {
                // 1000 is the AMap success code; any other code is shown as a toast, and nothing
                // is drawn.
                if (errorCode != 1000) {
                    Toast.makeText(
                        this@HitchInviteActivity,
                        errorCode.aMapErrorCode(),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                if (result != null) {
                    if (result.paths.size > 0) {
                        val texList = arrayListOf<BitmapDescriptor>()
                        val indexList = arrayListOf<Int>()
                        // Only the first returned path is drawn.
                        val drivePath = result.paths[0] ?: return
                        var lastTexture = mapManager.mRouteGrayDescriptor
                        //算出绿色路线
                        val drivingPath: MutableList<LatLng> = mutableListOf()
                        // Joins the polylines of all steps, in order, into one point list, so
                        // indices below refer to this combined list.
                        for (step in drivePath.steps) {
                            step.polyline.forEach { drivingPath.add(LatLng(it.latitude, it.longitude)) }
                        }
                        // Each pair's first value is the index in drivingPath of the point nearest
                        // the passenger's start or end; these indices bound the shared stretch.
                        val startInfo = SpatialRelationUtil.calShortestDistancePoint(drivingPath, AMapUtil.convertToLatLng(userStartPoint))
                        val endInfo = SpatialRelationUtil.calShortestDistancePoint(drivingPath, AMapUtil.convertToLatLng(userEndPoint))

                        // Each point gets the texture that is current when it is reached: gray up
                        // to the index nearest the start, green from there up to the index nearest
                        // the end, then gray. With 10 points, start 3 and end 7, points 0–2 are
                        // gray, 3–6 green and 7–9 gray. If both indices are equal, the first
                        // branch wins and the line stays green to the end.
                        drivingPath.forEachIndexed { index, point ->
                            when (index) {
                                startInfo.first -> lastTexture = mapManager.mRouteGreenDescriptor
                                endInfo.first -> lastTexture = mapManager.mRouteGrayDescriptor
                            }
                            texList.add(lastTexture)
                            options.add(point)
                        }
                        // indexList is 0..n-1, so each segment takes its own entry from texList.
                        texList.forEachIndexed { index, _ ->
                            indexList.add(index)
                        }
                        options.setCustomTextureList(texList)
                        options.setCustomTextureIndex(indexList)
                        mapManager.map.addPolyline(options)
                        delay(500) { }
                    }
                }
            }

            override fun onWalkRouteSearched(
                result: WalkRouteResult?,
                errorCode: Int
            ) {
            }

            override fun onRideRouteSearched(result: RideRouteResult?, errorCode: Int) {
            }
        })

    }

    /**
     * Only event 200 is handled, and the info text inside it decides the branch; other events and
     * texts are ignored.
     */
    override fun onMessageReceived(msg: Message?) {
        when (msg?.event) {
            200 -> {
                when (msg.body?.info) {
                    "已有司机接受邀请" -> {
                        // If the message has no orderId, the template passes the string "null".
                        startActivity<HitchTravelActivity>("orderId" to "${msg.body?.orderId}")
                        overridePendingTransition(
                            R.anim.slide_in_left,
                            R.anim.slide_out_left
                        )
                    }
                    "司机婉拒了您的邀请" -> {
                        // Fetches the details again so the returned rejectReason can appear in
                        // tvWaitTime1.
                        viewModel.hitchInviteDriverDetail(orderId, driverOrderId)
                        binding.btnConfirm.text = "返回"
                        binding.llCancel.visibility = View.VISIBLE
                        binding.btnConfirm.setBackgroundResource(R.drawable.shape_gradient_round_darkblue)
                    }
                }

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters so the MessageManager singleton stops calling back into this finished
        // activity.
        MessageManager.getInstance().removeOrderListener(this)
    }
}
