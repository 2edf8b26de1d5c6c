/*
 * Shows one of five stacked panels for an intercity order's current state inside a
 * ConstraintLayout, filling each one from order data and wiring its buttons. Every public show
 * method first calls hideView, inflates and adds its own panel only on first use, then makes it
 * visible and refills texts and listeners from the given order. Panels are never removed, so later
 * calls reuse the same views and bindings, and after any show call only that panel is visible.
 * Service buttons go through callService, which looks up a number for the route and dials it or
 * shows a toast. Rating changes go through score, which runs on a main-thread coroutine scope.
 */
package com.teltedor.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.teltedor.R
import com.teltedor.app.Business
import com.teltedor.common.ext.callPhone
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.imageloader.load
import com.teltedor.databinding.ViewOrderStateCancelBinding
import com.teltedor.databinding.ViewOrderStateCreateBinding
import com.teltedor.databinding.ViewOrderStateEvaluateBinding
import com.teltedor.databinding.ViewOrderStatePayBinding
import com.teltedor.databinding.ViewOrderStateTravelBinding
import com.teltedor.ext.isDialedNumber
import com.teltedor.ext.replaceAction
import com.teltedor.ext.serviceTelPhone
import com.teltedor.ext.stampToHour
import com.teltedor.ext.stampToMonthDay
import com.teltedor.model.OrderInfo
import com.teltedor.model.OrderInfoWrap
import com.teltedor.ui.activity.BrowserActivity
import com.teltedor.ui.intercity.IntercityTravelActivity
import com.teltedor.utils.Caches
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.anko.sdk27.coroutines.onClick
import unnamed.insertAlarmRecord
import unnamed.showPaymentDialog

/**
 * Every public method expects the host IntercityTravelActivity and fresh order data, and can be
 * called repeatedly as the order state changes.
 */
class OrderTravelStateView : ConstraintLayout {

    /**
     * Each panel has a nullable view and a lateinit binding that are assigned together in the same
     * first-show branch, so a non-null view means its binding is ready.
     */
    private lateinit var mCreateViewBinding: ViewOrderStateCreateBinding
    private var mCreateView: View? = null

    private var mTravelView: View? = null
    private lateinit var mTravelViewBinding: ViewOrderStateTravelBinding

    private var mPayView: View? = null
    private lateinit var mPayViewBinding: ViewOrderStatePayBinding

    /**
     * Reading this binding from outside before showOrderEvaluate has run once throws, because it
     * is only assigned when the evaluate panel is first inflated.
     */
    lateinit var mEvaluateViewBinding: ViewOrderStateEvaluateBinding
    private var mEvaluateView: View? = null

    private var mCancelView: View? = null
    private lateinit var mCancelViewBinding: ViewOrderStateCancelBinding

    /**
     * One shared params instance serves every panel; it is needed because inflating with a null
     * root drops the layout root's own size attributes.
     */
    private val params = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
    )


    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
            context,
            attrs,
            defStyleAttr
    )

    /**
     * Texts and listeners are reassigned on every call, so the handlers always capture the latest
     * info rather than the one from the first inflation.
     */
    fun showOrderCreate(aty: IntercityTravelActivity, info: OrderInfo) {
        hideView()
        // The null check keeps inflation and addView to a single time per panel; without it each
        // call would stack another copy into this layout.
        if (mCreateView == null) {
            mCreateView = LayoutInflater.from(context)
                    .inflate(R.layout.view_order_state_create, null)
            mCreateViewBinding = ViewOrderStateCreateBinding.bind(mCreateView!!)
            addView(mCreateView, params)
        }
        mCreateView?.visibility = View.VISIBLE
        // The size of info.carTypes is inserted into the calling text, e.g. a list of 3 car types
        // shows the count 3.
        mCreateViewBinding.tvCarTypes.text = "正在呼叫" + info.carTypes?.size + "种车型"

        mCreateViewBinding.tvDetails.notFastClick(orderCreateDetailsClick(info, aty))
        mCreateViewBinding.tvSeeCars.notFastClick(orderCreateSeeCarsClick(info, aty))
        mCreateViewBinding.btnCancel.notFastClick(orderCreateCancelClick(aty, info))
        mCreateViewBinding.btnService.notFastClick {
            callService(info.routeId ?: "")
        }
    }

    /**
     * Driver, car and rating fields come from the wrapper's order and car parts, and the car part
     * may be null.
     */
    fun showOrderTravel(aty: IntercityTravelActivity, info: OrderInfoWrap) {
        hideView()
        if (mTravelView == null) {
            mTravelView = LayoutInflater.from(context)
                    .inflate(R.layout.view_order_state_travel, null)
            mTravelViewBinding = ViewOrderStateTravelBinding.bind(mTravelView!!)
            addView(mTravelView, params)
        }
        mTravelView?.visibility = View.VISIBLE
        mTravelViewBinding.driverPlate.text = info?.car?.plateNo
        mTravelViewBinding.driverCar.text = "${info.car?.vehicleColor} ${info?.car?.brand}·${info?.car?.series}"
        mTravelViewBinding.driverName.text = info.order.driverName

        mTravelViewBinding.btnPhone.notFastClick(orderTravelPhoneClick(aty, info))
        // Record the alarm for this order, then dial the police
        mTravelViewBinding.btnPolice.onClick {
            info.order.id.insertAlarmRecord()
            context.callPhone("110")
        }
        mTravelViewBinding.driverSex.load(info.order.headUrl, true, R.mipmap.ic_avatar_male)
        mTravelViewBinding.driverLevel.text = info.order.driverLevel.toString()

        // Statuses 200 and 210 show the cancel button and hide the police button. Status 300 does
        // the reverse. Any other status leaves both as they were from the layout or the previous
        // call.
        when (info.order.orderStatus) {
            200, 210 -> {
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
        // The cancel handler is bound even when the button is hidden, so it only fires for the
        // statuses above that make it visible.
        mTravelViewBinding.btnCancel.notFastClick(orderTravelCancelClick(aty, info))
        mTravelViewBinding.btnService.notFastClick {
            callService(info.order.routeId ?: "")
        }
    }

    /**
     * Reuses the pay panel to show the amount due, the driver and plate, and the actions that are
     * available at payment time.
     */
    fun showOrderPay(aty: IntercityTravelActivity, info: OrderInfoWrap) {
        hideView()
        if (mPayView == null) {
            mPayView = LayoutInflater.from(context)
                    .inflate(R.layout.view_order_state_pay_intercity, null)
            mPayViewBinding = ViewOrderStatePayBinding.bind(mPayView!!)
            addView(mPayView, params)
        }
        mPayView?.visibility = View.VISIBLE
        // Only payType 1 gets the first text; every other value, including 2, gets the second.
        mPayViewBinding.tvPayState.text = if (info.order.payType == 1) "待支付" else "等待司机支付"
        mPayViewBinding.orderPrice.text = info.order.totalFee
        mPayViewBinding.driverName.text = info.order.driverName + "  " + info.car?.plateNo
        // The pay button is hidden only for payType 2, so for example payType 3 shows the waiting
        // text and still shows the button.
        mPayViewBinding.btnPay.visibility = if (info.order.payType == 2) View.GONE else View.VISIBLE
        mPayViewBinding.driverSex.load(info.order.headUrl, true, R.mipmap.ic_avatar_male)
        mPayViewBinding.btnPay.notFastClick {
            aty.showPaymentDialog(info.order)
        }
        mPayViewBinding.btnPhone.notFastClick(orderPayPhoneClick(aty, info))
        mPayViewBinding.btnPolice.onClick {
            info.order.id.insertAlarmRecord()
            context.callPhone("110")
        }
        mPayViewBinding.btnService.notFastClick {
            callService(info.order.routeId ?: "")
        }
        mPayViewBinding.btnComplaint.notFastClick(orderPayComplaintClick(aty, info))
        // The cast needs this view to sit in an AppCompatActivity; any other context makes the tap
        // throw. The page address is filled with the order id, Business.INTERCITY and the cached
        // access token, in that order.
        mPayViewBinding.orderPrice.notFastClick {
            BrowserActivity.open(
                    context as AppCompatActivity,
                    "https://cloud.carpool.example/#/pages/expensedetails/expense?orderId=%s&userType=2&businessId=%s&accessToken=%s".format(
                            info.order.id, Business.INTERCITY, Caches.accessToken), "费用明细"
            )
        }
    }

    /**
     * Status 400 switches this panel between a rating-and-masked-plate layout and one with the
     * phone button and the full plate.
     */
    fun showOrderEvaluate(aty: IntercityTravelActivity, info: OrderInfoWrap) {
        hideView()
        if (mEvaluateView == null) {
            mEvaluateView = LayoutInflater.from(context)
                    .inflate(R.layout.view_order_state_evaluate, null)
            // Here the panel is added before it is bound, unlike the create, travel and pay
            // panels; both orders work because bind only looks up children of the inflated view.
            addView(mEvaluateView, params)
            mEvaluateViewBinding = ViewOrderStateEvaluateBinding.bind(mEvaluateView!!)
        }
        mEvaluateView?.visibility = View.VISIBLE

        mEvaluateViewBinding.orderPrice.text = info.order.totalFee
        mEvaluateViewBinding.driverSex.load(info.order.headUrl, true, R.mipmap.ic_avatar_male)
        mEvaluateViewBinding.btnPhone.notFastClick(orderEvaluatePhoneClick(aty, info))
        mEvaluateViewBinding.ratingBar.setScrollbarFadingEnabled(false)
        mEvaluateViewBinding.ratingBar.setScrollable(false)
        mEvaluateViewBinding.layoutEvaluate.visibility = if (info.order.orderStatus == 400) View.VISIBLE else View.GONE
        if (info.order.orderStatus != 400) {
            mEvaluateViewBinding.btnPhone.visibility = View.VISIBLE
            mEvaluateViewBinding.driverName.text = info.order.driverName + " " + info.car?.plateNo
        } else {
            mEvaluateViewBinding.btnPhone.visibility = View.GONE
            // Mask part of the plate number once the order is completed
            mEvaluateViewBinding.driverName.text = info.order.driverName + " " + info.car?.plateNo?.replaceAction(1, 2, "*")
        }
        // A missing score object or score value falls back to 0 stars.
        mEvaluateViewBinding.ratingBar.setRating(info.orderScore?.score?.toFloat() ?: 0f)
        // The bar accepts taps only while scoreFlag is not true; a null flag counts as false, so
        // the bar stays clickable.
        mEvaluateViewBinding.ratingBar.isClickable = !(info.order.scoreFlag ?: false)
        // The rating is truncated toward zero before it is sent, e.g. 4.5 becomes 4. Each change
        // triggers a separate score call.
        mEvaluateViewBinding.ratingBar.setOnRatingChangeListener { ratingBar, rating, fromUser ->
            score(info.order.id, rating.toInt(), info.order.businessId.toString(), info.car?.plateNo.toString(), info.order.driverId.toString())
        }
        mEvaluateViewBinding.btnPolice.onClick {
            info.order.id.insertAlarmRecord()
            context.callPhone("110")
        }
        mEvaluateViewBinding.btnService.notFastClick {
            callService(info.order.routeId ?: "")
        }
        mEvaluateViewBinding.btnComplaint.notFastClick(orderEvaluateComplaintClick(aty, info))

        mEvaluateViewBinding.orderPrice.notFastClick {
            BrowserActivity.open(
                    context as AppCompatActivity,
                    "https://cloud.carpool.example/#/pages/expensedetails/expense?orderId=%s&userType=2&businessId=%s&accessToken=%s".format(
                            info.order.id, Business.INTERCITY, Caches.accessToken), "费用明细"
            )
        }
        // This tip text opens the same expense page as the price tap above.
        mEvaluateViewBinding.tvTip2.notFastClick {
            BrowserActivity.open(
                    context as AppCompatActivity,
                    "https://cloud.carpool.example/#/pages/expensedetails/expense?orderId=%s&userType=2&businessId=%s&accessToken=%s".format(
                            info.order.id, Business.INTERCITY, Caches.accessToken), "费用明细"
            )
        }
    }

    /**
     * Takes a plain OrderInfo, like showOrderCreate, because it only needs route locations, times
     * and the route id.
     */
    fun showOrderCancel(aty: IntercityTravelActivity, info: OrderInfo) {
        hideView()
        if (mCancelView == null) {
            mCancelView = LayoutInflater.from(context)
                    .inflate(R.layout.view_order_state_cancel, null)
            addView(mCancelView, params)
            mCancelViewBinding = ViewOrderStateCancelBinding.bind(mCancelView!!)
        }
        mCancelView?.visibility = View.VISIBLE

        mCancelViewBinding.orderStart.text = info.startLocation
        mCancelViewBinding.orderEnd.text = info.endLocation
        // A null endPretime is formatted as timestamp 0L, so the range always has an end part.
        mCancelViewBinding.orderTime.text = info.startPretime.stampToMonthDay() + " - " + (info.endPretime ?: 0L).stampToHour()
        mCancelViewBinding.tvCancel.notFastClick(cancelTextClick())
        mCancelViewBinding.btnComplaint.notFastClick(orderCancelComplaintClick(aty, info))
        mCancelViewBinding.btnService.notFastClick {
            callService(info.routeId ?: "")
        }
    }

    /**
     * Safe calls skip panels that were never inflated, so this works before any show method has
     * run.
     */
    private fun hideView() {
        mCreateView?.visibility = View.GONE
        mTravelView?.visibility = View.GONE
        mPayView?.visibility = View.GONE
        mEvaluateView?.visibility = View.GONE
        mCancelView?.visibility = View.GONE
    }

    /**
     * The scope is bound to the main dispatcher, so the coroutine launched by score starts on the
     * UI thread.
     */
    private var uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * Returns the launched Job; the rating listener ignores it, so each rating change runs
     * independently.
     */
    private fun score(id: String, score: Int, businessId: String, plateNo: String, driverId: String): Job = uiScope.launch {
        orderScoreBlock(id, score, businessId, plateNo, driverId, this@OrderTravelStateView)
    }

    /**
     * The lookup result arrives in a callback. A number is dialed only when the lookup succeeds
     * and the number passes isDialedNumber.
     */
    private fun callService(routeId: String) {
        routeId.serviceTelPhone { success, phone ->
            if (success) {
                // A successful lookup with a null number, or with one that fails isDialedNumber,
                // falls through to the toast. A non-null value is shown there as the message.
                if (phone != null && phone.isDialedNumber()) {
                    context.callPhone(phone)
                } else {
                    Toast.makeText(context, phone ?: "获取客服电话失败", Toast.LENGTH_SHORT).show()
                }
            } else {
                // On failure any text returned in phone is shown; only a null value uses the fixed
                // fallback message.
                Toast.makeText(context, phone ?: "获取客服电话失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

}
