/*
 * Shows one of four order panels for a hitch ride (travel, payment, evaluation or cancellation)
 * inside this layout. Each panel is inflated on first use and kept for reuse. Every show method
 * first hides all panels through hideView, then fills the chosen panel from the order data. It
 * wires that panel's buttons to the activity's view model or to handlers defined elsewhere. The
 * fare shown on the travel, payment and evaluation panels is the total plus the thank fee minus
 * the deduction. The evaluation panel shares scoreParams and its binding with
 * StarRatingChangeListener, which writes the score while this view fills the remaining fields
 * before submitting.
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
import com.teltedor.app.appViewModel
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.callPhone
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.imageloader.load
import com.teltedor.databinding.ViewOrderStateHitchCancelBinding
import com.teltedor.databinding.ViewOrderStateHitchEvaluateBinding
import com.teltedor.databinding.ViewOrderStateHitchPayBinding
import com.teltedor.databinding.ViewOrderStateHitchTravelBinding
import com.teltedor.ext.convert2PopularDate
import com.teltedor.ext.forbidTouch
import com.teltedor.ext.isDialedNumber
import com.teltedor.ext.serviceTelPhone
import com.teltedor.ext.stampToMonthDay
import com.teltedor.ext.toSubFirstLast
import com.teltedor.model.OrderInfo
import com.teltedor.model.OrderInfoWrap
import com.teltedor.model.OrderState
import com.teltedor.model.params.OrderScoreParams
import com.teltedor.ui.activity.BrowserActivity
import com.teltedor.ui.hitch.HitchTravelActivity
import com.teltedor.utils.Caches
import java.util.Date
import org.jetbrains.anko.sdk27.coroutines.onClick
import unnamed.insertAlarmRecord

class HitchOrderTravelStateView : ConstraintLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * One layout params object is passed to addView for all four panels: full width, height
     * wrapping the content.
     */
    private val params = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * Panel roots stay null until their show method first runs; a non-null root also means the
     * matching lateinit binding below has been set.
     */
    private var mTravelView: View? = null
    private var mPayView: View? = null
    private var mEvaluateView: View? = null
    private var mCancelView: View? = null

    private lateinit var mTravelViewBinding: ViewOrderStateHitchTravelBinding
    private lateinit var mPayViewBinding: ViewOrderStateHitchPayBinding
    /**
     * Internal so StarRatingChangeListener can reach the rating layout; it is only initialised by
     * showOrderEvaluate, so reading it before that throws.
     */
    internal lateinit var mEvaluateViewBinding: ViewOrderStateHitchEvaluateBinding
    private lateinit var mCancelViewBinding: ViewOrderStateHitchCancelBinding

    /**
     * Request body for rating the driver: the score is written by StarRatingChangeListener and the
     * other fields by the onIssue handler in showOrderEvaluate just before it is sent.
     */
    internal val scoreParams = OrderScoreParams()

    fun showOrderTravel(aty: HitchTravelActivity, orderInfo: OrderInfoWrap) {
        // Hiding first keeps only one panel visible when switching from another state.
        hideView()
        if (mTravelView == null) {
            // Inflating without a parent drops the layout's own root layout attributes, which is
            // why params is supplied to addView.
            mTravelView = LayoutInflater.from(context).inflate(R.layout.view_order_state_hitch_travel, null)
            mTravelViewBinding = ViewOrderStateHitchTravelBinding.bind(mTravelView!!)
            addView(mTravelView, params)
        }
        mTravelView?.visibility = View.VISIBLE
        mTravelViewBinding.root.forbidTouch()

        mTravelViewBinding.btnPhone.notFastClick(phoneClickHandler(aty, orderInfo))

        when {
            // Driver details are filled only once the car plate is known; otherwise a placeholder
            // label takes the plate's place and the info text is shown instead of the tip layout.
            orderInfo.car?.plateNo != null -> {
                mTravelViewBinding.ivImg.load(orderInfo.order.headUrl, true)
                mTravelViewBinding.driverPlate.text = orderInfo.car?.plateNo
                mTravelViewBinding.tvName.text = orderInfo.order.driverName
                mTravelViewBinding.tvLevel.text = orderInfo.order.driverLevel.toString()
                mTravelViewBinding.tvCar.text = "${orderInfo.car?.vehicleColor}·${orderInfo.car?.brand}${orderInfo.car?.series}"
                mTravelViewBinding.tvInfo.visibility = View.GONE
                mTravelViewBinding.layoutTip.visibility = View.VISIBLE
            }
            else -> {
                mTravelViewBinding.driverPlate.text = "已有司机抢单"
                mTravelViewBinding.tvInfo.visibility = View.VISIBLE
                mTravelViewBinding.layoutTip.visibility = View.GONE
            }
        }

        // The thank fee is added to the total only when one is set
        val price = if (orderInfo.order.thankFee.isNotNullAndEmpty()) {
            (orderInfo.order.totalFee?.toFloat() ?: 0f) + (orderInfo.order.thankFee?.toFloat() ?: 0f)
        } else {
            orderInfo.order.totalFee?.toFloat() ?: 0f
        }

        // Example: totalFee "30", thankFee "5" and deductFee 2.0 give 35f, then 35.0 - 2.0, shown
        // as "33.00元"; a missing total counts as 0.
        mTravelViewBinding.tvMoney.text =
            String.format("%.2f", price.toString().toDouble() - (orderInfo.order.deductFee
                ?: 0.0)) + "元"

        // Tapping the fare opens the expense details page for this order in the in-app browser,
        // passing the current access token; the context must be an AppCompatActivity for the cast
        // to succeed.
        mTravelViewBinding.tvMoney.notFastClick {
            BrowserActivity.open(
                context as AppCompatActivity,
                "https://cloud.example/#/pages/expensedetails/expense?orderId=${orderInfo.order.id}&userType=2&businessId=${Business.HITCH}&accessToken=${Caches.accessToken}",
                "费用明细")
        }

        // The confirm button's label and enabled state follow the order status; any other status
        // leaves them as they were last set on this reused panel.
        when (orderInfo.order.orderStatus) {
            210 -> {
                mTravelViewBinding.btnConfirm.text = "确认上车"
                mTravelViewBinding.btnConfirm.isEnabled = true
            }
            200 -> {
                mTravelViewBinding.btnConfirm.text = "等待司机到达起点"
                mTravelViewBinding.btnConfirm.isEnabled = false
            }
            220 -> {
                mTravelViewBinding.btnCancel.visibility = View.GONE
                mTravelViewBinding.btnConfirm.text = "确认到达目的地"
                mTravelViewBinding.btnConfirm.isEnabled = true
                mTravelViewBinding.btnWechat.text = "分享行程"
            }
        }

        mTravelViewBinding.btnWechat.notFastClick {
            // The share action is picked by the button's current label, so it switches once status
            // 220 relabels the button.
            if (mTravelViewBinding.btnWechat.text == "邀请好友") {
                aty.viewModel.hitchShareOrder(orderInfo.order.id)
            } else {
                aty.viewModel.hitchSecureShareOrder(orderInfo.order.id)
            }
        }

        mTravelViewBinding.btnConfirm.notFastClick {
            val input = OrderState()
            input.address = appViewModel.paramsAddress
            input.point = appViewModel.paramsLocation
            input.orderId = orderInfo.order.id

            // Dispatch is by label, so these strings must match the ones set in the status switch
            // above; the label used while waiting for the driver matches neither, and that button
            // is disabled anyway.
            when (mTravelViewBinding.btnConfirm.text) {
                "确认上车" -> {
                    aty.viewModel.hitchUpCar(input)
                }
                "确认到达目的地" -> {
                    aty.viewModel.hitchEndTravel(input)
                    aty.hideOther()
                }
            }
        }

        mTravelViewBinding.btnCancel.notFastClick(cancelClickHandler(aty))

        // Record the alarm before dialling the police
        mTravelViewBinding.btn110.onClick {
            insertAlarmRecord(orderInfo.order.id)
            context.callPhone("110")
        }

        mTravelViewBinding.btnService.notFastClick(serviceClickHandler(aty, orderInfo))
    }

    fun showPayTravel(aty: HitchTravelActivity, orderInfo: OrderInfoWrap) {
        hideView()
        if (mPayView == null) {
            mPayView = LayoutInflater.from(context).inflate(R.layout.view_order_state_hitch_pay, null)
            mPayViewBinding = ViewOrderStateHitchPayBinding.bind(mPayView!!)
            addView(mPayView, params)
        }
        mPayView?.visibility = View.VISIBLE
        mPayViewBinding.root.forbidTouch()

        mPayViewBinding.ivImg.load(orderInfo.order.headUrl, true)
        mPayViewBinding.tvName.text = orderInfo.order.driverName
        mPayViewBinding.tvLevel.text = orderInfo.order.driverLevel.toString()

        // The discount tip appears only for a positive deduction, formatted to two decimals.
        if ((orderInfo.order.deductFee ?: 0.0) > 0.0) {
            mPayViewBinding.tvTip.visibility = View.VISIBLE
            mPayViewBinding.tvTip.text = "已优惠${String.format(
                "%.2f",
                orderInfo.order.deductFee!!)}元"
        } else {
            mPayViewBinding.tvTip.visibility = View.GONE
        }

        mPayViewBinding.tvCar.text = "${orderInfo.car?.vehicleColor}·${orderInfo.car?.brand}${orderInfo.car?.series}"

        // startPretime is read as epoch milliseconds; %tR appends the 24-hour time, such as 08:05,
        // after the date text, followed by the passenger count and ride type.
        val date = Date(orderInfo.order.startPretime)
        // An orderType of 1 picks one ride label; any other value picks the other.
        val rideType = if (orderInfo.order.orderType == 1) "拼车" else "包车"
        mPayViewBinding.tvPeople.text =
            String.format("${date.convert2PopularDate()}%tR", date) + "  ${orderInfo.order.passengerNum}人,$rideType"


        mPayViewBinding.tvDriverTime.text = "请及时支付车费"

        // Unlike the other panels, the price stays a string here: with a thank fee it is the float
        // sum turned back into text, otherwise totalFee as it is.
        val price = if (orderInfo.order.thankFee.isNotNullAndEmpty()) {
            orderInfo.order.totalFee?.toFloat()?.plus(orderInfo.order.thankFee?.toFloat() ?: 0f)?.toString()
        } else {
            orderInfo.order.totalFee
        }

        // Example: "30" and "5.5" give "35.5"; minus a deductFee of 1.0 this prints "34.50", with
        // no currency suffix on this panel.
        mPayViewBinding.tvPrice.text =
            String.format("%.2f", price?.toDouble()?.minus(orderInfo.order.deductFee
                ?: 0.0))

        mPayViewBinding.tvPrice.notFastClick {
            BrowserActivity.open(
                context as AppCompatActivity,
                "https://cloud.example/#/pages/expensedetails/expense?orderId=${orderInfo.order.id}&userType=2&businessId=${Business.HITCH}&accessToken=${Caches.accessToken}",
                "费用明细")
        }

        mPayViewBinding.btnNext.notFastClick(payNextHandler(aty, orderInfo))

        mPayViewBinding.btnCancel.notFastClick(payCancelHandler(aty))
    }

    fun showOrderEvaluate(aty: HitchTravelActivity, orderInfo: OrderInfoWrap) {
        hideView()
        if (mEvaluateView == null) {
            mEvaluateView = LayoutInflater.from(context).inflate(R.layout.view_order_state_hitch_evaluate, null)
            addView(mEvaluateView, params)
            mEvaluateViewBinding = ViewOrderStateHitchEvaluateBinding.bind(mEvaluateView!!)
        }
        mEvaluateView?.visibility = View.VISIBLE
        mEvaluateViewBinding.root.forbidTouch()

        mEvaluateViewBinding.driverSex.load(orderInfo.order.headUrl, true)
        mEvaluateViewBinding.driverName.text = orderInfo.order.driverName + ' ' + orderInfo.car?.plateNo

        mEvaluateViewBinding.btn110.onClick {
            insertAlarmRecord(orderInfo.order.id)
            context.callPhone("110")
        }
        mEvaluateViewBinding.btnService.notFastClick(evaluateServiceHandler(aty, orderInfo))

        val price = if (orderInfo.order.thankFee.isNotNullAndEmpty()) {
            (orderInfo.order.totalFee?.toFloat() ?: 0f) + (orderInfo.order.thankFee?.toFloat() ?: 0f)
        } else {
            orderInfo.order.totalFee?.toFloat() ?: 0f
        }
        mEvaluateViewBinding.tvMoney.text =
            String.format("%.2f", price.toString().toDouble() - (orderInfo.order.deductFee
                ?: 0.0)) + "元"

        mEvaluateViewBinding.tvMoney.notFastClick {
            BrowserActivity.open(
                context as AppCompatActivity,
                "https://cloud.example/#/pages/expensedetails/expense?orderId=${orderInfo.order.id}&userType=2&businessId=${Business.HITCH}&accessToken=${Caches.accessToken}",
                "费用明细")
        }

        // An existing score shows the past rating read-only; without one, the star and label lists
        // are loaded and the user can submit a new rating.
        if (orderInfo.orderScore != null) {
            // A score record without a score value falls back to five stars.
            val score = orderInfo.orderScore?.score?.toFloat() ?: 5f
            mEvaluateViewBinding.layoutEvaluate.setRating(score, false)
            mEvaluateViewBinding.layoutEvaluate.showIssue(false)
            val tempList = mutableListOf<String>()
            // Comments are stored comma-joined: "a,b" becomes two entries, a single comment
            // becomes one entry, and a null comment becomes one empty entry.
            if (orderInfo.orderScore?.comment?.contains(",") == true) {
                val list = orderInfo.orderScore?.comment!!.split(",")
                tempList.addAll(list)
                mEvaluateViewBinding.layoutEvaluate.setCommentList(list)
                mEvaluateViewBinding.layoutEvaluate.showCommentList(false)
            } else {
                tempList.add(orderInfo.orderScore?.comment ?: "")
                mEvaluateViewBinding.layoutEvaluate.setCommentList(tempList)
                mEvaluateViewBinding.layoutEvaluate.showCommentList(false)
            }
            // A missing or empty comment hides the tag layout entirely.
            if (orderInfo.orderScore?.comment.isNullOrEmpty()) {
                mEvaluateViewBinding.layoutEvaluate.showTagFlowLayout(false)
            }
            // The star list is fetched here too; its result goes to starRatingHandler together
            // with the saved score.
            aty.viewModel.hitchStarList()
            val viewModel = aty.viewModel
            // The observer of an earlier call is replaced, so each result is handled once.
            viewModel.hitchStarListInfo.removeObservers(aty)
            viewModel.hitchStarListInfo.observe(aty) {
                aty.parseState(it, starRatingHandler(score, this))
            }
        } else {
            // Both lists are requested before observing, and each observer is replaced in the same
            // way as in the scored branch.
            aty.viewModel.hitchStarList()
            aty.viewModel.hitchLabelList()

            val viewModel = aty.viewModel
            viewModel.hitchStarListInfo.removeObservers(aty)
            viewModel.hitchStarListInfo.observe(aty) {
                aty.parseState(it, starInfoHandler(this))
            }
            viewModel.hitchLabelListInfo.removeObservers(aty)
            viewModel.hitchLabelListInfo.observe(aty) {
                aty.parseState(it, labelListHandler(this))
            }

            // Submission fills the remaining request fields from the order. The comment is the
            // issued value's string passed through toSubFirstLast, and the score is whatever
            // StarRatingChangeListener stored last.
            mEvaluateViewBinding.layoutEvaluate.onIssue { it ->
                scoreParams.comment = it.toString().toSubFirstLast()
                scoreParams.orderId = orderInfo.order.id
                scoreParams.businessId = Business.HITCH
                scoreParams.plateNo = orderInfo.car?.plateNo
                scoreParams.driverId = orderInfo.order.driverId.toString()
                aty.viewModel.hitchOrderScore(scoreParams)
            }
        }
    }

    /**
     * Takes the bare OrderInfo rather than the wrapper, so route and time come straight from its
     * fields.
     */
    fun showOrderCancel(aty: HitchTravelActivity, orderInfo: OrderInfo) {
        hideView()
        if (mCancelView == null) {
            mCancelView = LayoutInflater.from(context).inflate(R.layout.view_order_state_hitch_cancel, null)
            mCancelViewBinding = ViewOrderStateHitchCancelBinding.bind(mCancelView!!)
            addView(mCancelView, params)
        }
        mCancelView?.visibility = View.VISIBLE
        mCancelViewBinding.root.forbidTouch()

        mCancelViewBinding.orderStart.text = orderInfo.startLocation
        mCancelViewBinding.orderEnd.text = orderInfo.endLocation
        mCancelViewBinding.orderTime.text = orderInfo.startPretime.stampToMonthDay()

        mCancelViewBinding.tvCancel.notFastClick(orderCancelTapHandler)
        mCancelViewBinding.btnComplaint.notFastClick(complaintClickHandler(aty, orderInfo))
        // This panel calls callService directly without a route id, while the travel and
        // evaluation panels use their own service handlers.
        mCancelViewBinding.btnService.notFastClick {
            callService()
        }
    }

    /**
     * Only panels already inflated are touched; null roots are skipped.
     */
    private fun hideView() {
        mPayView?.visibility = View.GONE
        mTravelView?.visibility = View.GONE
        mEvaluateView?.visibility = View.GONE
        mCancelView?.visibility = View.GONE
    }

    /**
     * Asks serviceTelPhone for the service number and dials it only when the request succeeds and
     * the returned text is a dialable number. Otherwise the message is shown as a toast, or a
     * fixed fallback text when the message is null.
     */
    private fun callService(routeId: String = "") {
        serviceTelPhone(routeId) { success, message ->
            if (success) {
                if (message!==null && message.isDialedNumber()){
                    context.callPhone(message)
                } else{
                    Toast.makeText(context, message ?: "获取客服电话失败", Toast.LENGTH_SHORT).show()
                }

            } else {
                Toast.makeText(context, message ?: "获取客服电话失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
