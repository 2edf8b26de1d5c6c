/*
 * Shows one order's live progress: it loads the order by the "orderId" extra, picks a status panel
 * and toolbar title from orderStatus, and draws start and end markers plus a driving route on a
 * map. The order detail is fetched again after an order push message with event 200, after a pay
 * result of 200, and after a successful cancel, board, end or score request. The activity
 * registers as an order message listener in initialize and unregisters in onDestroy. Back from
 * either the toolbar or the system back event sets MainActivity.isHitch, then either finishes back
 * to MainActivity or does a normal back when TravelOrderActivity is on the stack.
 */
package com.teltedor.ui.hitch

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.jeremyliao.liveeventbus.LiveEventBus
import com.teltedor.R
import com.teltedor.app.appViewModel
import com.teltedor.base.AppActivity
import com.teltedor.base.finishToActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.utils.ActivityStack
import com.teltedor.databinding.ActivityHitchTravelBinding
import com.teltedor.ext.initToolbar
import com.teltedor.ext.sendEvent
import com.teltedor.ext.swapToPoint
import com.teltedor.socket.Message
import com.teltedor.socket.netty.MessageManager
import com.teltedor.socket.netty.OrderMessageListener
import com.teltedor.ui.activity.MainActivity
import com.teltedor.ui.safety.SafetyActivity
import com.teltedor.ui.user.TravelOrderActivity
import com.teltedor.viewmodel.HitchViewModel
import com.quabenix.map.manager.MapManager
import com.quabenix.map.overlay.DrivingRouteOverlay
import com.quabenix.map.toLatLng
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

class HitchTravelActivity : AppActivity<ActivityHitchTravelBinding, HitchViewModel>(),
    OrderMessageListener {

    /**
     * Read lazily from the launching intent and may be null; it is passed as is to every
     * hitchOrderDetail call.
     */
    val orderId by lazy { intent?.getStringExtra("orderId") }
    private var drivingRouteOverlay: DrivingRouteOverlay? = null
    private lateinit var mapManager: MapManager
    /**
     * Filled in on each detail update: "city·location" when the two city names differ, or just the
     * location when they match.
     */
    var startCity = ""
    var endCity = ""
    /**
     * Kept from the last detail update so the dial fallback in the orderCallInfo observer has a
     * number.
     */
    var driverPhone: String? = null

    override fun initialize(savedInstanceState: Bundle?) {
        // Paired with removeOrderListener in onDestroy; between the two, onMessageReceived can
        // trigger refreshes.
        MessageManager.getInstance().addOrderListener(this)
        // The same back logic appears in setOnBackEvent and in the observer's toolbar setup, so
        // keep all three in step.
        binding.layoutToolbar.toolbar.initToolbar(this, "等待上车") {
            MainActivity.isHitch = true
            if (ActivityStack.getInstance().findActivity(TravelOrderActivity::class.java) == null) {
                finishToActivity(MainActivity::class.java)
            } else {
                onBackPressed()
            }
        }
        setOnBackEvent {
            MainActivity.isHitch = true
            if (ActivityStack.getInstance().findActivity(TravelOrderActivity::class.java) == null) {
                finishToActivity(MainActivity::class.java)
            } else {
                onBackPressed()
            }
        }
        // mapManager is lateinit, so this must run before the location button or any detail update
        // uses it.
        initMap(savedInstanceState)
        binding.btnLocation notFastClick {
            mapManager.moveToPoint(appViewModel.myLocationLatLng)
        }
        binding.btnSafety notFastClick {
            startActivity<SafetyActivity>()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }

    /**
     * Only starts the request; the result arrives through the hitchOrderDetailInfo observer.
     */
    override fun needRefreshData() {
        viewModel.hitchOrderDetail(orderId)
    }

    private fun initMap(savedInstanceState: Bundle?) {
        mapManager = MapManager(binding.mapView, savedInstanceState, this@HitchTravelActivity.lifecycle)
        mapManager.initMap(MapManager.Options().apply {
            onMyLocationChange { }
            // Draws only the first route path; if that entry is null, no overlay is made and the
            // camera is not zoomed.
            onDrivingRoute { result ->
                val path = result.paths[0] ?: return@onDrivingRoute
                mapManager.drivingRouteOverlay(this@HitchTravelActivity, result, path).also {
                    drivingRouteOverlay = it
                    drivingRouteOverlay?.zoomToSpan(dip(80), dip(80), dip(150), dip(350))
                }
            }
        })
    }

    override fun observerData() {
        // Fed by onActivityResult through sendEvent: 200 refreshes the order, and 400 is ignored
        // here.
        LiveEventBus.get("pay_result", Int::class.javaObjectType).observe(this) {
            if(it == 200){
                viewModel.hitchOrderDetail(orderId)
            }
        }
        viewModel.hitchOrderDetailInfo.observe(this) {
            parseState(it, {
                val order = it?.order
                driverPhone = order?.driverPhone
                // equals on nullable strings also matches when both names are null, and toString
                // on a null location gives "null". Example: start and end city "A" give startCity
                // equal to startLocation; "A" and "B" give "A·" plus the location.
                if (order?.startCityName.equals(order?.endCityName)) {
                    startCity = order?.startLocation.toString()
                    endCity = order?.endLocation.toString()
                } else {
                    startCity = "${order?.startCityName}·${order?.startLocation}"
                    endCity = "${order?.endCityName}·${order?.endLocation}"
                }
                // Statuses 200 and 210 show the travel panel. For 220, tradeStatus 0 shows the pay
                // panel; any other value shows the travel panel with a notice. 400 shows
                // evaluation and 500 shows the cancel view. Any other status leaves the panel
                // unchanged.
                when (order?.orderStatus) {
                    200,
                    210 -> {
                        binding.viewState.showOrderTravel(this,it)
                    }
                    220 -> {
                        if (order?.tradeStatus == 0) {
                            binding.layoutNotice.visibility = View.GONE
                            binding.viewState.showPayTravel(this,it)
                        }else{
                            binding.layoutNotice.visibility = View.VISIBLE
                            binding.tvNotice.text = "请不要提前确认到达，以免产生纠纷"
                            binding.viewState.showOrderTravel(this,it)
                        }
                    }
                    400 -> {
                        hideOther()
                        binding.viewState.showOrderEvaluate(this, it)
                    }
                    500 -> {
                        hideOther()
                        binding.viewState.showOrderCancel(this, order)
                    }
                }
                // Set up again on each update so the title follows the status; for example, 220
                // with tradeStatus 0 gives the unpaid title.
                binding.layoutToolbar.toolbar.initToolbar(this, when (it?.order?.orderStatus) {
                    200 -> "等待车主出发"
                    210 -> "等待上车"
                    220 -> if (order?.tradeStatus == 0) "待支付" else "行程中"
                    400 -> "已完成"
                    500 -> "已取消"
                    else -> ""
                }) {
                    MainActivity.isHitch = true
                    if (ActivityStack.getInstance().findActivity(TravelOrderActivity::class.java) == null) {
                        finishToActivity(MainActivity::class.java)
                    } else {
                        onBackPressed()
                    }
                }
                // Each detail update asks for a route and adds a start marker and an end marker.
                mapInfo(it?.order?.startPoint?.swapToPoint(), it?.order?.endPoint?.swapToPoint())
            })
        }
        viewModel.orderCallInfo.observe(this) {
            // On success it dials the returned number; on failure it falls back to driverPhone
            // from the last detail update.
            parseState(it, { phone ->
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
            }, {
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$driverPhone")))
            })
        }
        // All four order actions re-fetch the detail on success, so the panel and title follow the
        // server's new status.
        viewModel.hitchCancelOrderInfo.observe(this) {
            parseState(it, { viewModel.hitchOrderDetail(orderId) })
        }
        viewModel.hitchUpCarInfo.observe(this) {
            parseState(it, { viewModel.hitchOrderDetail(orderId) })
        }
        viewModel.hitchEndTravelInfo.observe(this) {
            parseState(it, { viewModel.hitchOrderDetail(orderId) })
        }
        viewModel.hitchOrderScoreInfo.observe(this) {
            parseState(it, { viewModel.hitchOrderDetail(orderId) })
        }
        // Plain share and secure share go through the same callback.
        viewModel.hitchShareOrderInfo.observe(this) {
            parseState(it, shareOrderCallback(this))
        }
        viewModel.hitchSecureShareOrderInfo.observe(this) {
            parseState(it, shareOrderCallback(this))
        }
    }

    /**
     * An anchor of (0.5, 1) puts the bottom centre of each marker view on its coordinate.
     */
    internal fun mapInfo(start: LatLonPoint?, end: LatLonPoint?) {
        mapManager.drivingRoute(this, start, end)
        mapManager.addMarkerView(mapManager.map.addMarker(MarkerOptions()
            .position(start?.toLatLng())
            .anchor(0.5f, 1f)
            .icon(BitmapDescriptorFactory.fromView(startPointView()))))
        mapManager.addMarkerView(mapManager.map.addMarker(MarkerOptions()
            .position(end?.toLatLng())
            .anchor(0.5f, 1f)
            .icon(BitmapDescriptorFactory.fromView(endPointView()))))
    }

    /**
     * Uses the shared marker layout with the text and arrow hidden, leaving only the start icon;
     * endPointView does the same with the end icon.
     */
    private fun startPointView(): View {
        val markerView = LayoutInflater.from(this).inflate(R.layout.view_point_marker, null)
        markerView?.apply {
            findViewById<TextView>(R.id.tv_marker_content)?.visibility = View.GONE
            findViewById<ImageView>(R.id.iv_arrow)?.visibility = View.GONE
            findViewById<ImageView>(R.id.iv_point)?.setImageResource(R.drawable.ic_start_new)
        }
        return markerView
    }

    private fun endPointView(): View {
        val markerView = LayoutInflater.from(this).inflate(R.layout.view_point_marker, null)
        markerView?.apply {
            findViewById<TextView>(R.id.tv_marker_content)?.visibility = View.GONE
            findViewById<ImageView>(R.id.iv_arrow)?.visibility = View.GONE
            findViewById<ImageView>(R.id.iv_point)?.setImageResource(R.drawable.ic_end_new)
        }
        return markerView
    }

    /**
     * Only event 200 leads to a refresh; other events and a null message match no branch.
     */
    override fun onMessageReceived(msg: Message?) {
        when (msg?.event) {
            200 -> {
                viewModel.hitchOrderDetail(orderId)
            }
        }
    }

    /**
     * Called for completed (400) and cancelled (500) orders.
     */
    fun hideOther() {
        binding.layoutOther.visibility = View.GONE
    }

    /**
     * Turns the returned "pay_result" extra into a bus event: "success" in any letter case sends
     * 200, and anything else, including a missing extra, sends 400. A null intent sends nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(data==null)return
        val b = data.extras
        if (b?.getString("pay_result").equals("success", true)) {
            sendEvent("pay_result",200)
        } else {
            sendEvent("pay_result",400)
        }
    }

    /**
     * Unregisters the listener added in initialize.
     */
    override fun onDestroy() {
        super.onDestroy()
        MessageManager.getInstance().removeOrderListener(this)
    }
}
