/*
 * Shows an order that is waiting for payment and keeps it current. The order id comes from the
 * launching intent, and hitchOrderDetail loads the order. Each detail result fills the driver,
 * car, time and price views, rebinds the fee-detail, cancel and next buttons, and starts a route
 * search between the start and end points. The order is reloaded on needRefreshData, on a
 * pay_result event of 200, and on a socket order message whose event is 200. When the order
 * reaches orderStatus 200 with tradeStatus 1, the screen opens HitchTravelActivity.
 */
package com.teltedor.ui.hitch

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.amap.api.services.core.LatLonPoint
import com.jeremyliao.liveeventbus.LiveEventBus
import com.teltedor.R
import com.teltedor.app.Business
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.imageloader.load
import com.teltedor.databinding.ActivityHitchPayBinding
import com.teltedor.ext.convert2PopularDate
import com.teltedor.ext.sendEvent
import com.teltedor.ext.swapToPoint
import com.teltedor.socket.Message
import com.teltedor.socket.netty.MessageManager
import com.teltedor.socket.netty.OrderMessageListener
import com.teltedor.ui.activity.BrowserActivity
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.HitchViewModel
import com.quabenix.map.manager.MapManager
import com.quabenix.map.overlay.DrivingRouteOverlay
import com.quabenix.map.toLatLng
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import java.util.Date

class HitchPayActivity : AppActivity<ActivityHitchPayBinding, HitchViewModel>(),
    OrderMessageListener {

    /**
     * This is null when the intent has no "orderId" extra, and it is then passed on unchanged to
     * hitchOrderDetail and to OrderCancel.
     */
    val orderId: String? by lazy { intent?.getStringExtra("orderId") }

    /**
     * initMap assigns this during initialize, so mapInfo and the route callback must not run
     * before that.
     */
    private lateinit var mapManager: MapManager
    private var drivingRouteOverlay: DrivingRouteOverlay? = null


    override fun initialize(savedInstanceState: Bundle?) {
        // The listener stays registered until onDestroy removes it, and onMessageReceived is
        // called during that time.
        MessageManager.getInstance().addOrderListener(this)

        binding.btnUp.notFastClick(btnUpClick)

        setOnBackEvent(backEvent)
        initMap(savedInstanceState)


    }

    override fun needRefreshData() {
        viewModel.hitchOrderDetail(orderId)
    }

    override fun observerData() {
        // Only 200 triggers a reload, so the 400 that onActivityResult sends for a failed payment
        // changes nothing here.
        LiveEventBus.get("pay_result", Int::class.javaObjectType).observe(this, {
            if (it == 200) {
                viewModel.hitchOrderDetail(orderId)
            }
        })

        viewModel.hitchOrderDetailInfo.observe(this) {
            parseState(it, { wrap ->
                with(wrap?.order) {
                    // Navigation does not finish this screen, and the views below are still bound
                    // for the same result.
                    if (this?.orderStatus == 200 && this.tradeStatus == 1) {
                        startActivity<HitchTravelActivity>("orderId" to this.id)
                        overridePendingTransition(
                            R.anim.slide_in_left,
                            R.anim.slide_out_left
                        )
                    }

                    binding.ivImg.load(this?.headUrl, true)
                    binding.tvName.text = this?.driverName

                    binding.tvLevel.text = this?.driverLevel.toString()

                    // The discount is shown with two decimals, so 3.5 becomes "3.50".
                    if (this?.discountFee != null) {
                        binding.tvTip.visibility = View.VISIBLE
                        binding.tvTip.text = "已优惠${
                            java.lang.String.format(
                                "%.2f",
                                this.discountFee.toDouble()
                            )
                        }元"
                    } else {
                        binding.tvTip.visibility = View.GONE
                    }

                    // A missing car or field is rendered as the text "null" by the string
                    // template.
                    binding.tvCar.text = "${wrap?.car?.vehicleColor}·${wrap?.car?.brand}${wrap?.car?.series}"
                    // Date takes milliseconds since the epoch, and a missing start time falls back
                    // to 0.
                    val date: Date = Date(wrap?.order?.startPretime ?: 0)
                    // orderType 1 selects the first label; any other value, including null,
                    // selects the second.
                    var orderTypeLabel = if (wrap?.order?.orderType == 1) "拼车" else "包车"
                    // %tR formats the same date as 24-hour HH:MM, for example 14:05, and this
                    // follows the prefix from convert2PopularDate.
                    binding.tvPeople.text = "${
                        java.lang.String.format(
                            date.convert2PopularDate() + "%tR",
                            date
                        )
                    }" + "  ${this?.passengerNum}人,$orderTypeLabel"

                    // The payment deadline text reuses the departure time formatted the same way.
                    binding.tvDriverTime.text = "车主已接单，请在${
                        java.lang.String.format(
                            date.convert2PopularDate() + "%tR",
                            date
                        )
                    }" + "前支付车费"

                    // When a thank fee is present, it is added to the total as floats. For
                    // example, "30" plus "5" gives 35.0, which shows below as "35.00".
                    var price = if (this?.thankFee.isNotNullAndEmpty()) {
                        this?.totalFee?.let {
                            it.toFloat() + (this?.thankFee?.toFloat() ?: 0F)
                        }.toString()

                    } else {
                        this?.totalFee
                    }

                    binding.tvPrice.text = String.format("%.2f", price?.toDouble())

                    // Each detail result replaces this listener, so it always reads the current
                    // orderId and access token.
                    binding.layoutTip2.notFastClick {
                        // The query carries the order id, the business id and the cached access
                        // token for the web page.
                        val newUrl = String.format(
                            "https://cloud.example/#/pages/expensedetails/expense?orderId=%s&userType=2&businessId=%s&accessToken=%s",
                            this@HitchPayActivity.orderId,
                            Business.HITCH,
                            Caches.accessToken
                        )
                        BrowserActivity.open(this@HitchPayActivity, newUrl, "费用明细")
                    }

                    binding.btnCancel.notFastClick(cancelClick(this@HitchPayActivity))


                    // This is rebuilt on every result, so the handler always receives the latest
                    // wrap.
                    binding.btnNext.notFastClick(nextClick(this@HitchPayActivity, wrap))

                    val startPoi: LatLonPoint? = this?.startPoint?.swapToPoint()
                    val endPoi: LatLonPoint? = this?.endPoint?.swapToPoint()

                    mapInfo(startPoi, endPoi)
                }

            })
        }


    }


    private fun initMap(savedInstanceState: Bundle?) {
        // The map receives the saved state and the activity lifecycle.
        mapManager = MapManager(binding.mapView, savedInstanceState, lifecycle)


        val mapOptions = MapManager.Options().apply {
            onMyLocationChange(myLocationChangeListener)
            onDrivingRoute {
                // 取第一条路线绘制，并缩放到合适范围
                val drivePath = it.paths[0] ?: return@onDrivingRoute
                drivingRouteOverlay = mapManager.drivingRouteOverlay(this@HitchPayActivity, it, drivePath)
                // The padding values are given in dp and converted to pixels for the current
                // screen density.
                drivingRouteOverlay?.zoomToSpan(dip(80), dip(80), dip(120), dip(400))
            }
        }
        mapManager.initMap(mapOptions)


    }


    /**
     * The route result arrives later through the onDrivingRoute callback set up in initMap, while
     * both markers are added right away.
     */
    fun mapInfo(startPoi: LatLonPoint?, endPoi: LatLonPoint?) {
        mapManager.drivingRoute(this@HitchPayActivity, startPoi, endPoi)
        mapManager.addMarker(startPoi?.toLatLng(), mapManager.mNewStartDescriptor, 0.5f, 1f)
        mapManager.addMarker(endPoi?.toLatLng(), mapManager.mNewEndDescriptor, 0.5f, 1f)
    }

    override fun onMessageReceived(msg: Message?) {
        if (msg?.event == 200) {
            viewModel.hitchOrderDetail(orderId)
        }
    }

    //支付结果: shown, and a success reloads the order through the pay_result observer
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An intent without a pay_result extra produces no toast and no event.
        val result = data?.extras?.getString("pay_result") ?: return
        toast(if (result == "success") "支付成功" else "支付失败")
        // Any result other than "success" is sent as 400.
        sendEvent("pay_result", if (result == "success") 200 else 400)
    }

    override fun onDestroy() {
        super.onDestroy()
        MessageManager.getInstance().removeOrderListener(this)
    }
}
