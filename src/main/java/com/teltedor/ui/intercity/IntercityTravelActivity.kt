/*
 * Tracks one intercity order on a map. Each order-detail result from the view model redraws the
 * status panel, notice bar, map overlays and toolbar title according to the order status code.
 * Socket order messages registered in initialize either request fresh details (event 200) or feed
 * driver positions into a two-point buffer that animates the driver marker (event 300). Payment
 * results from onActivityResult are shown as toasts and rebroadcast on the "pay_result" bus key,
 * which initialize observes to reload details. mapManager is lateinit, so initMap has to run
 * before any detail result or driver update reaches code that uses it.
 */
package com.teltedor.ui.intercity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.PolylineOptions
import com.jeremyliao.liveeventbus.LiveEventBus
import com.teltedor.R
import com.teltedor.app.appViewModel
import com.teltedor.base.AppActivity
import com.teltedor.base.finishToActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.callPhone
import com.teltedor.common.ext.getScreenHeight
import com.teltedor.common.ext.getScreenWidth
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.utils.ActivityStack
import com.teltedor.databinding.ActivityIntercityTravelBinding
import com.teltedor.ext.initToolbar
import com.teltedor.ext.sendEvent
import com.teltedor.ext.swapToLatLng
import com.teltedor.socket.Message
import com.teltedor.socket.netty.MessageManager
import com.teltedor.socket.netty.OrderMessageListener
import com.teltedor.ui.activity.MainActivity
import com.teltedor.ui.safety.SafetyActivity
import com.teltedor.ui.user.TravelOrderActivity
import com.teltedor.viewmodel.IntercityViewModel
import com.quabenix.map.manager.MapManager

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

/**
 * 乘车主页面
 * 包含乘车中，支付，评价，取消
 */
class IntercityTravelActivity : AppActivity<ActivityIntercityTravelBinding, IntercityViewModel>(),
    OrderMessageListener {
    /**
     * Read lazily from the launching intent's "orderId" extra; it may be null and is passed
     * unchanged to every detail request.
     */
    private val orderId: String? by lazy { intent?.getStringExtra("orderId") }
    private lateinit var mapManager: MapManager
    /**
     * Cleared on the first successful detail result, so start and end markers are added once even
     * though details reload after every status change.
     */
    private var addStartEndMarker = true
    private val textureArrow: BitmapDescriptor by lazy { BitmapDescriptorFactory.fromResource(R.mipmap.icon_arrow) }


    /**
     * Sliding window of the two most recent driver positions from event 300, kept index-for-index
     * with moveSmoothMarkerTime.
     */
    var moveSmoothMarkerLocation: MutableList<LatLng> = ArrayList()
    /**
     * Push times matching moveSmoothMarkerLocation; their difference becomes the marker animation
     * duration.
     */
    var moveSmoothMarkerTime: MutableList<Long> = ArrayList()

    override fun initialize(savedInstanceState: Bundle?) {
        // Paired with removeOrderListener in onDestroy.
        MessageManager.getInstance().addOrderListener(this)
        binding.layoutToolbar.toolbar.initToolbar(this, "")
        //返回：订单列表不在栈中时回到主页
        setOnBackEvent {
            // When no TravelOrderActivity is on the activity stack, back goes to MainActivity
            // instead of just leaving this screen.
            if (ActivityStack.getInstance().findActivity(TravelOrderActivity::class.java) == null) {
                finishToActivity(MainActivity::class.java)
            } else {
                onBackPressed()
            }
        }

        binding.btnSafety.notFastClick {
            startActivity<SafetyActivity>()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
        initMap(savedInstanceState)


        LiveEventBus
            .get("pay_result", Int::class.javaObjectType).observe(this, {
                if (it == 200) {
                    viewModel.intercityOrderDetail(orderId)
                }
            })

    }

    override fun needRefreshData() {
        // The result arrives through the intercityOrderDetailInfo observer in observerData.
        viewModel.intercityOrderDetail(orderId)
    }


    private fun initMap(savedInstanceState: Bundle?) {
        mapManager = MapManager(
            binding.mapView,
            savedInstanceState,
            lifecycle
        )
        //让自己的定位点在地图显示的中间位置
        mapManager.map.setPointToCenter(this.getScreenWidth() / 2, this.getScreenHeight() / 2 - dip(100))
        val options = MapManager.Options()
        options.isMoveToLastPoint = false
        options.onMyLocationChange {
        }
        //初始化地图
        mapManager.initMap(options)
    }


    override fun observerData() {
        viewModel.intercityOrderDetailInfo.observe(this) {
            parseState(it, {
                // Cached so the orderCallInfo observer can fall back to it.
                driverPhone = it?.order?.driverPhone
                //起点位置
                val from = it?.order?.startPoint?.swapToLatLng()
                val to = it?.order?.endPoint?.swapToLatLng()
                //加载起点终点标记
                if (addStartEndMarker) {
                    addStartEndMarker = false
                    mapManager.addMarker(from, mapManager.mStartDescriptor)
                    mapManager.addMarker(to, mapManager.mEndDescriptor)
                }
                //定位
                binding.btnLocation.notFastClick {
                    mapManager.moveToPoint(appViewModel.myLocationLatLng)
                }
                //订单状态
                when (it?.order?.orderStatus) {
                    100 -> {
                        showNotice(false)
                        //显示订单创建信息
                        binding.orderState.showOrderCreate(this, it.order)
                        //起点终点连线
                        mapManager.overviewMarker()
                        // A straight blue geodesic line, 8 pixels wide, from start to end. A new
                        // one is added each time a status-100 result arrives.
                        val polylineOptions: PolylineOptions = PolylineOptions().geodesic(true)
                            .addAll(mutableListOf(from, to)).width(8f)
                            .color(Color.argb(255, 2, 119, 241))
                        mapManager.map.addPolyline(polylineOptions)
                    }
                    200 -> {
                        showNotice(true)
                        binding.tvNotice.text = "司机已接单，将在约定时间接您，请提前做好出行准备"
                        // Frames the pickup point together with the user's current location.
                        val bounds =
                            LatLngBounds.builder().include(from).include(appViewModel.myLocationLatLng)
                                .build()
                        waitDriver(bounds)
                        binding.orderState.showOrderTravel(this, it)
                    }
                    210 -> {
                        showNotice(true)
                        binding.tvNotice.text = "司机正在努力赶来，请您耐心等待"
                        mapManager.moveToPoint(appViewModel.myLocationLatLng)
                        binding.orderState.showOrderTravel(this, it)
                    }
                    300 -> {
                        showNotice(true)
                        binding.tvNotice.text = "行程已开始，请全程系好安全带"
                        mapManager.moveToPoint(appViewModel.myLocationLatLng)
                        binding.orderState.showOrderTravel(this, it)
                    }
                    310 -> {
                        showNotice(false)
                        mapManager.moveToPoint(appViewModel.myLocationLatLng)
                        // tradeStatus 0 shows the payment panel and 1 shows evaluation; any other
                        // value leaves the panel as it was.
                        when (it.order.tradeStatus) {
                            0 -> {
                                binding.orderState.showOrderPay(this, it)
                            }
                            1 -> {
                                binding.orderState.showOrderEvaluate(this, it)
                            }
                        }
                    }
                    400 -> {
                        binding.orderState.showOrderEvaluate(this, it)
                        mapManager.moveToPoint(appViewModel.myLocationLatLng)
                        // Requests the driver's recorded route for this order. The
                        // intercityDriverTravelRouteInfo observer draws it.
                        viewModel.driverPoint(it.order.id)
                    }
                    500 -> {
                        mapManager.moveToPoint(appViewModel.myLocationLatLng)
                        showNotice(false)
                        binding.orderState.showOrderCancel(this, it.order)
                    }
                }

                // For 310, tradeStatus 0 gives "awaiting payment" and every other value gives "in
                // trip". Unknown statuses give an empty title.
                val title = when (it?.order?.orderStatus) {
                    100 -> {
                        "预约成功"
                    }
                    200 -> {
                        "已派单"
                    }
                    210 -> {
                        "等待接驾"
                    }
                    300 -> {
                        "行程中"
                    }
                    310 -> {
                        when (it.order.tradeStatus) {
                            0 -> {
                                "待支付"
                            }
                            1 -> {
                                "行程中"
                            }
                            else -> "行程中"
                        }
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
                //标题
                binding.layoutToolbar.toolbar.initToolbar(this, title) {
                    // The toolbar's back action always returns to MainActivity, whatever is on the
                    // stack.
                    finishToActivity(MainActivity::class.java, false)
                }
            })
        }


        viewModel.intercityDriverTravelRouteInfo.observe(this) {
            parseState(it, {
                //画轨迹
                val options: PolylineOptions = PolylineOptions()
                //解析坐标
                if (!it.isNullOrEmpty()) {
                    it.forEach {
                        options.add(LatLng(it.lat, it.lng))
                    }
                    options.width(25f).setCustomTexture(textureArrow)//加载纹理资源
                    mapManager.map.addPolyline(options)
                }
            }, {
            })
        }

        viewModel.orderCallInfo.observe(this) {
            parseState(it, {
                it.let {
                    // Prefers the number returned by the call request. An empty result, like a
                    // failed request, falls back to the cached driverPhone.
                    if (it.isNotNullAndEmpty())
                        this.callPhone(it)
                    else
                        this.callPhone(driverPhone)
                }
            }, {
                this.callPhone(driverPhone)
            })
        }
    }

    private fun showNotice(visible: Boolean) {
        // The safety button and the notice bar are always shown or hidden together.
        binding.btnSafety.visibility = if (visible) View.VISIBLE else View.GONE
        binding.layoutNotice.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun waitDriver(latLngBounds: LatLngBounds) {
        // AMap's padding order is left, right, top, bottom, so the bounds fit inside the screen
        // less 50dp on each side, 180dp at the top and 330dp at the bottom.
        mapManager.map.animateCamera(
            CameraUpdateFactory.newLatLngBoundsRect(
                latLngBounds, dip(50), dip(50),
                dip(180), dip(330)
            )
        )
    }

    override fun onMessageReceived(msg: Message?) {
        // A null message or any other event code is ignored.
        when (msg?.event) {
            200 -> {
                //司机状态改变
                viewModel.intercityOrderDetail(orderId)
            }
            300 -> {
                //司机位置更新，保留最近两个点做平滑移动
                msg.body?.let {
                    val to = LatLng(it.latitude, it.longitude)
                    moveSmoothMarkerLocation.add(to)
                    moveSmoothMarkerTime.add(it.pushTime)
                    // Trims both lists to the two newest entries. Points A, B, C arrive as [A],
                    // then [A, B], then [B, C].
                    if (moveSmoothMarkerLocation.size > 2)
                        moveSmoothMarkerLocation.removeFirst()
                    if (moveSmoothMarkerTime.size > 2)
                        moveSmoothMarkerTime.removeFirst()
                    // The first update, with no smooth marker yet, places the marker at the point
                    // with its angle. Later updates animate from the older to the newer point. For
                    // example, push times 1000 and 4000 give an interTime of 3000, in pushTime's
                    // units.
                    if (mapManager.smoothMarkers == null) {
                        mapManager.addSmoothMarker(to, it.angle)
                    } else {
                        val from = moveSmoothMarkerLocation[0]
                        val to = moveSmoothMarkerLocation[1]
                        val interTime =
                            moveSmoothMarkerTime[1] - moveSmoothMarkerTime[0]
                        mapManager.moveSmoothMarker(from, to, interTime)
                    }
                }
            }
        }
    }

    //支付结果
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A missing or empty "pay_result" extra returns before any toast or event.
        val result = data?.extras?.getString("pay_result")
        if (result.isNullOrEmpty()) {
            return
        }
        when (result) {
            "success" -> {
                Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show()
            }
            "cancel" -> {
                Toast.makeText(this, "取消支付", Toast.LENGTH_SHORT).show()
            }
            "fail" -> {
                Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show()
            }
            else -> {
                Toast.makeText(this, "支付异常,请联系客服", Toast.LENGTH_SHORT).show()
            }
        }

        // Broadcasts 200 for success and 400 otherwise. The observer in initialize reloads only on
        // 200.
        if (result.equals("success", true))
            sendEvent("pay_result", 200)
        else
            sendEvent("pay_result", 400)
    }


    /**
     * Null until the first detail result sets it.
     */
    private var driverPhone: String? = null

    override fun onDestroy() {
        super.onDestroy()
        // Stops the message manager from delivering order messages to this finished activity.
        MessageManager.getInstance().removeOrderListener(this)
    }
}
