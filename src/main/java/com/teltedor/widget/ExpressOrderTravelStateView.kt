/*
 * Shows the bottom panel for one express ride order and switches between five state panels:
 * waiting for a driver, travelling, paying, evaluating and cancelled. Each show method first hides
 * every panel through hideView, inflates its own layout and binding on first use, adds it as a
 * child, makes it visible, then fills it from the order and binds its click listeners again, so
 * only the panel shown last is visible. The create panel is fed by two LiveData fields that the
 * activity sets through updateCarType and updateCarTypeText. The rating bar, service buttons and
 * fee links hand work to the score coroutine, the service-number lookup or the browser activity.
 */
package com.teltedor.widget

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.teltedor.R
import com.teltedor.app.Business
import com.teltedor.common.ext.callPhone
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.imageloader.load
import com.teltedor.databinding.ViewOrderStateCancelBinding
import com.teltedor.databinding.ViewOrderStateEvaluateBinding
import com.teltedor.databinding.ViewOrderStateExpressCreateBinding
import com.teltedor.databinding.ViewOrderStatePayBinding
import com.teltedor.databinding.ViewOrderStateTravelBinding
import com.teltedor.ext.isDialedNumber
import com.teltedor.ext.replaceAction
import com.teltedor.ext.serviceTelPhone
import com.teltedor.ext.stampToMonthDay
import com.teltedor.model.ExpressCarInfo
import com.teltedor.model.OrderInfo
import com.teltedor.model.OrderInfoWrap
import com.teltedor.model.params.AddOrderCarTypeParams
import com.teltedor.ui.activity.BrowserActivity
import com.teltedor.ui.express.ExpressTravelActivity
import com.teltedor.utils.Caches

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.jetbrains.anko.sdk27.coroutines.onClick

class ExpressOrderTravelStateView : ConstraintLayout {
    /**
     * Each panel view stays null until its show method first inflates it, and hideView skips the
     * null ones.
     */
    private var mCreateView: View? = null
    private var mTravelView: View? = null
    private var mPayView: View? = null
    private var mEvaluateView: View? = null
    private var mCancelView: View? = null

    /**
     * Each binding is assigned together with its view on that panel's first show, so reading a
     * binding before then throws UninitializedPropertyAccessException.
     */
    private lateinit var mCreateViewBinding: ViewOrderStateExpressCreateBinding
    private lateinit var mTravelViewBinding: ViewOrderStateTravelBinding
    private lateinit var mCancelViewBinding: ViewOrderStateCancelBinding
    private lateinit var mPayViewBinding: ViewOrderStatePayBinding
    private lateinit var mEvaluateViewBinding: ViewOrderStateEvaluateBinding

    /**
     * This one params instance, full width and content height, is passed to every addView call.
     */
    private val params =
        MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    /**
     * Score requests launched by score run on this scope, on the main dispatcher.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    val behavior: BottomSheetBehavior<ConstraintLayout> by lazy { behaviorOf(this) }

    /**
     * Holds the car-type list set through updateCarType; showOrderCreate observes it for every
     * order type other than 4 and 5.
     */
    private val carTypeInfo: MutableLiveData<List<ExpressCarInfo>> by lazy { MutableLiveData<List<ExpressCarInfo>>() }
    /**
     * Holds the selected car-type text set through updateCarTypeText, which the create panel shows
     * as a label.
     */
    private val checkedCarTypeText: MutableLiveData<String> by lazy { MutableLiveData<String>() }

    /**
     * Built on first use; its checked items become the request sent by the Next button.
     */
    private val carTypeAdapter by lazy { carTypeAdapterOf(this) }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * The create panel starts its wait timer from the order's createTime and binds the car-type
     * observers to the activity's lifecycle.
     */
    fun showOrderCreate(aty: ExpressTravelActivity, info: OrderInfo?) {
        hideView()
        if (mCreateView == null) {
            mCreateView = LayoutInflater.from(context)
                .inflate(R.layout.view_order_state_express_create, null)
            mCreateViewBinding = ViewOrderStateExpressCreateBinding.bind(mCreateView!!)
            addView(mCreateView, params)
        }
        mCreateView?.visibility = View.VISIBLE
        // Time elapsed since createTime, clamped at zero so that a creation time ahead of the
        // device clock starts the timer at 00:00.
        val interval = System.currentTimeMillis().minus(info?.createTime ?: 0L).let {
            if (it < 0) return@let 0L
            it
        }
        // A chronometer counts up from its base, so a base of now minus interval shows the wait so
        // far; e.g. an order created 90,000 ms ago shows 01:30.
        mCreateViewBinding.tvWaitTime.base = SystemClock.elapsedRealtime() - interval
        mCreateViewBinding.tvWaitTime.start()

        mCreateViewBinding.btnCancel.notFastClick(createCancelClick(aty, info))

        /** Order types 4 and 5 hide the car type selection */
        val isAirportPickup = info?.orderType == 4
        val isAirportDropOff = info?.orderType == 5
        if (!isAirportPickup && !isAirportDropOff) {
            // An empty or null list hides the car-type tip and divider and disables the Next button.
            // Each call observes again, so the earlier observer goes first.
            carTypeInfo.removeObservers(aty)
            carTypeInfo.observe(aty) {
                mCreateViewBinding.tvTip3.visibility = if (it.isNullOrEmpty()) View.GONE else View.VISIBLE
                mCreateViewBinding.viewLine3.visibility =
                    if (it.isNullOrEmpty()) View.GONE else View.VISIBLE

                mCreateViewBinding.btnNext.isEnabled = !it.isNullOrEmpty()
                mCreateViewBinding.rvCarType.adapter = carTypeAdapter

                carTypeAdapter.setList(it)
            }
        } else {
            mCreateViewBinding.tvTip3.visibility = View.GONE
            mCreateViewBinding.rvCarType.visibility = View.GONE
            mCreateViewBinding.btnNext.visibility = View.GONE
        }
        // The label observer is replaced on every call for all order types, so the text follows
        // the latest updateCarTypeText value.
        checkedCarTypeText.removeObservers(aty)
        checkedCarTypeText.observe(aty) {
            mCreateViewBinding.tvCarType.text = "已选车型：$it"
        }

        mCreateViewBinding.btnNext.notFastClick {
            // Each checked item becomes one AddOrderCarTypeParams carrying this order's id; e.g.
            // two checked types give a two-element list sent in one request.
            val data = carTypeAdapter.data.filter { f -> f.isChecked }
                .map { AddOrderCarTypeParams(info?.id, it.carTypeId, it.ticketId) }
            if (data.isEmpty()) {
                Toast.makeText(aty, "请选择追加类型", Toast.LENGTH_SHORT).show()
                return@notFastClick
            }
            aty.viewModel.expressAddOrderCarType(data)
        }
    }

    /**
     * Fills the driver card from the wrapped order and car, and uses the order status to choose
     * between the cancel button and the police button.
     */
    fun showOrderTravel(aty: ExpressTravelActivity, info: OrderInfoWrap) {
        hideView()
        if (mTravelView == null) {
            mTravelView = LayoutInflater.from(context)
                .inflate(R.layout.view_order_state_travel, null)
            mTravelViewBinding = ViewOrderStateTravelBinding.bind(mTravelView!!)
            addView(mTravelView, params)
        }
        mTravelView?.visibility = View.VISIBLE


        mTravelViewBinding.driverPlate.text = info.car?.plateNo
        // Taxi orders show a fixed label; other businesses join the car's colour, brand and
        // series.
        mTravelViewBinding.driverCar.text = when (info.order.businessId) {
            Business.TAXI -> "出租车"
            else -> "${info.car?.vehicleColor} ${info.car?.brand}·${info.car?.series}"
        }
        mTravelViewBinding.driverName.text = info.order.driverName
        mTravelViewBinding.btnPhone.notFastClick(travelPhoneClick(aty, info))
        mTravelViewBinding.btnPolice.onClick {
            travelPoliceClick(info, this@ExpressOrderTravelStateView)
        }
        mTravelViewBinding.driverSex.load(info.order.headUrl, true)
        mTravelViewBinding.driverLevel.text = info.order.driverLevel.toString()


        // Statuses 200 and 210 show cancel and hide police, 300 does the reverse, and any other
        // status keeps whatever visibility the previous call left.
        when (info.order.orderStatus) {
            200 -> {
                mTravelViewBinding.btnPolice.visibility = View.GONE
                mTravelViewBinding.line3.visibility = View.GONE

                mTravelViewBinding.btnCancel.visibility = View.VISIBLE
                mTravelViewBinding.line2.visibility = View.VISIBLE
            }
            210 -> {
                mTravelViewBinding.btnCancel.visibility = View.VISIBLE
                mTravelViewBinding.line2.visibility = View.VISIBLE

                mTravelViewBinding.btnPolice.visibility = View.GONE
                mTravelViewBinding.line3.visibility = View.GONE
            }
            300 -> {
                mTravelViewBinding.btnCancel.visibility = View.GONE
                mTravelViewBinding.line2.visibility = View.GONE

                mTravelViewBinding.btnPolice.visibility = View.VISIBLE
                mTravelViewBinding.line3.visibility = View.VISIBLE
            }
        }

        mTravelViewBinding.btnCancel.notFastClick(travelCancelClick(aty, info))
        mTravelViewBinding.btnService.notFastClick {
            // A null routeId is sent as an empty string.
            callService(info.order.routeId ?: "")
        }
    }

    /**
     * The pay panel shows the fee, the driver and the payment state, and the tapped price opens
     * the fee detail page.
     */
    fun showOrderPay(aty: ExpressTravelActivity, info: OrderInfoWrap) {
        hideView()
        if (mPayView == null) {
            mPayView = LayoutInflater.from(context).inflate(R.layout.view_order_state_pay, null)
            mPayViewBinding = ViewOrderStatePayBinding.bind(mPayView!!)
            addView(mPayView, params)
        }
        mPayView?.visibility = View.VISIBLE
        // payType 1 picks the first label and any other value picks the second, while the pay
        // button is hidden only for payType 2; e.g. payType 3 shows the second label with the
        // button still visible.
        mPayViewBinding.tvPayState.text =
            if (info.order.payType == 1) "待支付" else "等待司机支付"
        mPayViewBinding.orderPrice.text = info.order.totalFee
        mPayViewBinding.driverName.text = "${info.order.driverName}  ${info.car?.plateNo}"
        mPayViewBinding.btnPay.visibility =
            if (info.order.payType != 2) View.VISIBLE else View.GONE
        mPayViewBinding.driverSex.load(info.order.headUrl, true)
        mPayViewBinding.btnPay.notFastClick(payClick(aty, info))
        mPayViewBinding.btnPhone.notFastClick(payPhoneClick(aty, info))
        mPayViewBinding.btnPolice.onClick {
            payPoliceClick(info, this@ExpressOrderTravelStateView)
        }

        mPayViewBinding.btnService.notFastClick {
            callService(info.order.routeId ?: "")
        }
        mPayViewBinding.btnComplaint.notFastClick(payComplaintClick(aty, info))

        // The fee page query carries the order id, the business id and the cached access token,
        // filled into the three %s slots in that order.
        mPayViewBinding.orderPrice.notFastClick {
            val initUrl =
                "https://cloud.carpool.example/#/pages/expensedetails/expense?orderId=%s&userType=2&businessId=%s&accessToken=%s"
            val url = String.format(
                initUrl,
                info.order.id,
                info.order.businessId,
                Caches.accessToken
            )
            // The cast needs the view's context to be an AppCompatActivity itself; any other
            // context throws ClassCastException here.
            BrowserActivity.open(context as AppCompatActivity, url, "费用明细")

        }
    }

    /**
     * The evaluate panel shows the rating layout only for status 400, and for that status it also
     * hides the phone button and changes how the plate is shown.
     */
    fun showOrderEvaluate(aty: ExpressTravelActivity, info: OrderInfoWrap) {
        hideView()
        if (mEvaluateView == null) {
            mEvaluateView =
                LayoutInflater.from(context).inflate(R.layout.view_order_state_evaluate, null)
            addView(mEvaluateView, params)
            mEvaluateViewBinding = ViewOrderStateEvaluateBinding.bind(mEvaluateView!!)
        }
        mEvaluateView?.visibility = View.VISIBLE
        mEvaluateViewBinding.orderPrice.text = info.order.totalFee
        mEvaluateViewBinding.driverSex.load(info.order.headUrl, true)
        mEvaluateViewBinding.btnPhone.notFastClick(evaluatePhoneClick(aty, info))

        mEvaluateViewBinding.ratingBar.setScrollbarFadingEnabled(false)
        mEvaluateViewBinding.ratingBar.setScrollable(false)
        mEvaluateViewBinding.layoutEvaluate.visibility =
            if (info.order.orderStatus == 400) View.VISIBLE else View.GONE

        when (info.order.orderStatus) {
            // For status 400 the plate is passed through replaceAction(1, 2, "*") before it is
            // shown; in both branches a null plate prints as "null" in the template.
            400 -> {
                "${info.order.driverName} ${info.car?.plateNo?.let {
                    it.replaceAction(1, 2, "*")
                }}".also { mEvaluateViewBinding.driverName.text = it }
                mEvaluateViewBinding.btnPhone.visibility = View.GONE
            }
            else -> "${info.order.driverName} ${info.car?.plateNo}"
                .also { mEvaluateViewBinding.driverName.text = it }
        }

        // Restores the saved score, or 0 when the order has none.
        mEvaluateViewBinding.ratingBar.setRating(info.orderScore?.score?.toFloat() ?: 0f)
        // A null scoreFlag counts as not yet scored, which leaves the bar clickable.
        mEvaluateViewBinding.ratingBar.isClickable = !(info.order.scoreFlag ?: false)

        // The listener is attached after setRating, so the restore above happens before this
        // call's listener exists; each change sends the rating cut down to an Int, e.g. 3.5 is
        // sent as 3.
        mEvaluateViewBinding.ratingBar.setOnRatingChangeListener { _, rating, _ ->
            score(
                info.order.id,
                rating.toInt(),
                info.order.businessId.toString(),
                info.car?.plateNo.toString(),
                info.order.driverId.toString()
            )
        }

        mEvaluateViewBinding.btnPolice.onClick {
            evaluatePoliceClick(info, this@ExpressOrderTravelStateView)
        }

        mEvaluateViewBinding.btnService.notFastClick {
            callService(info.order.routeId ?: "")
        }


        mEvaluateViewBinding.btnComplaint.notFastClick(evaluateComplaintClick(aty, info))

        mEvaluateViewBinding.orderPrice.notFastClick {
            val initUrl =
                "https://cloud.carpool.example/#/pages/expensedetails/expense?orderId=%s&userType=2&businessId=%s&accessToken=%s"
            val url = String.format(
                initUrl,
                info.order.id,
                info.order.businessId,
                Caches.accessToken
            )
            BrowserActivity.open(context as AppCompatActivity, url, "费用明细")

        }
        // The tip text opens the same fee page as the price does.
        mEvaluateViewBinding.tvTip2.notFastClick {
            val initUrl =
                "https://cloud.carpool.example/#/pages/expensedetails/expense?orderId=%s&userType=2&businessId=%s&accessToken=%s"
            val url = String.format(
                initUrl,
                info.order.id,
                info.order.businessId,
                Caches.accessToken
            )
            BrowserActivity.open(context as AppCompatActivity, url, "费用明细")

        }

    }

    /**
     * The cancel panel reads only the locations and the planned start time from the plain
     * OrderInfo.
     */
    fun showOrderCancel(aty: ExpressTravelActivity, info: OrderInfo) {
        hideView()
        if (mCancelView == null) {
            mCancelView =
                LayoutInflater.from(context).inflate(R.layout.view_order_state_cancel, null)
            addView(mCancelView, params)
            mCancelViewBinding = ViewOrderStateCancelBinding.bind(mCancelView!!)
        }
        mCancelView?.visibility = View.VISIBLE
        mCancelViewBinding.orderStart.text = info.startLocation
        mCancelViewBinding.orderEnd.text = info.endLocation
        mCancelViewBinding.orderTime.text = info.startPretime.stampToMonthDay()

        mCancelViewBinding.tvCancel.notFastClick(cancelClick(aty))
        mCancelViewBinding.btnComplaint.notFastClick(cancelComplaintClick(aty, info))
        mCancelViewBinding.btnService.notFastClick {
            // Called with no route id, so the lookup receives the default empty string.
            callService()
        }
    }

    /**
     * Hides each inflated panel; a view that was never inflated is skipped by the safe call.
     */
    private fun hideView() {
        mCreateView?.visibility = View.GONE
        mTravelView?.visibility = View.GONE
        mPayView?.visibility = View.GONE
        mEvaluateView?.visibility = View.GONE
        mCancelView?.visibility = View.GONE
    }

    /**
     * Launches scoreRequest on the main-dispatcher scope and passes this view along; the rating
     * listener ignores the returned Job.
     */
    private fun score(
        id: String,
        score: Int,
        businessId: String,
        plateNo: String,
        driverId: String
    ): Job {
        return uiScope.launch {
            scoreRequest(
                id,
                score,
                businessId,
                plateNo,
                driverId,
                this@ExpressOrderTravelStateView
            )
        }
    }

    private fun callService(routeId: String = "") {
        // Both failure paths show the returned message, or a fixed fallback text when the message
        // is null.
        serviceTelPhone(routeId) { success, message ->
            if (success) {
                // dial only a valid service number, otherwise show the message
                if (message != null && message.isDialedNumber())
                    context.callPhone(message)
                else
                    Toast.makeText(context, message ?: "获取客服电话失败", Toast.LENGTH_SHORT).show()
            } else
                Toast.makeText(context, message ?: "获取客服电话失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * LiveData.setValue must run on the main thread; a create observer registered before or after
     * this call receives the latest list once the activity is started.
     */
    fun updateCarType(info: List<ExpressCarInfo>?) {
        carTypeInfo.value = info
    }

    /**
     * Main thread only, as with updateCarType; the create panel label shows the value through its
     * observer.
     */
    fun updateCarTypeText(info: String) {
        checkedCarTypeText.value = info
    }
}
