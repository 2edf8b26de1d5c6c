/*
 * Builds the click and rating handlers for the express and intercity order-state panels. Most
 * public functions return a View click lambda bound to the activity and order; several are plain
 * aliases, so each panel state has its own name while sharing one action. The private helpers do
 * the work: cancelOrder opens the reason dialog and reloads through the activity's ViewModel only
 * when the cancel went through. alarm records and then dials, and complaint opens feedback.
 * sendScore posts a rating and shows a toast, and scoreRequest and orderScoreBlock act on its
 * answer.
 */
package com.teltedor.widget

import android.app.Activity
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.teltedor.R
import com.teltedor.app.Business
import com.teltedor.base.finishToActivity
import com.teltedor.common.ext.callPhone
import com.teltedor.model.OrderInfo
import com.teltedor.model.OrderInfoWrap
import com.teltedor.model.params.OrderScoreParams
import com.teltedor.network.APP_SERVICE
import com.teltedor.network.ApiResponse
import com.teltedor.ui.activity.MainActivity
import com.teltedor.ui.adapter.ExpressCarTypeAdapter
import com.teltedor.ui.dialog.CancelOrderDialog
import com.teltedor.ui.dialog.IntercityCarTypesDialog
import com.teltedor.ui.dialog.IntercityDetailsDialog
import com.teltedor.ui.express.ExpressTravelActivity
import com.teltedor.ui.help.FeedbackActivity
import com.teltedor.ui.intercity.IntercityTravelActivity
import org.jetbrains.anko.startActivity
import unnamed.insertAlarmRecord
import unnamed.showPaymentDialog

// Click handlers of the order-state panels (ExpressOrderTravelStateView, OrderTravelStateView).

/** 取消订单: the reasons dialog; a done cancel reloads the order. */
private fun cancelOrder(aty: AppCompatActivity, order: OrderInfo?, businessId: String, reload: () -> Unit) =
    CancelOrderDialog.newInstance(order?.id, order?.businessId ?: businessId)
        .setOnCancelOrder { if (it) reload() }
        .show(aty.supportFragmentManager)

/** 一键报警: records the alarm, then dials 110. */
private fun alarm(orderId: String?, view: View) {
    // The record call comes before the dial, so it is issued whatever happens with the call.
    orderId.insertAlarmRecord()
    view.context.callPhone("110")
}

/** 投诉: the complaint form about this order. */
private fun complaint(aty: Activity, order: OrderInfo) {
    aty.startActivity<FeedbackActivity>("order" to order)
    // Applied right after the start, so the slide replaces the default transition into the
    // feedback screen.
    aty.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
}

/** 评价: sends the score; null when the request did not reach the server. */
private suspend fun sendScore(id: String, score: Int, businessId: String, plateNo: String, driverId: String, view: View): ApiResponse<Any?>? {
    // runCatching turns any exception from the call into null, so callers get null rather than a
    // throw.
    val response = runCatching {
        APP_SERVICE.orderScore(OrderScoreParams(id, score, null, businessId, plateNo, driverId))
    }.getOrNull()
    // Success gives 评价成功. A failed answer gives its msg, or 评价失败 when msg is null. No answer at
    // all also gives 评价失败.
    val message = if (response?.isSuccess() == true) "评价成功" else response?.msg ?: "评价失败"
    // A Toast needs a thread with a Looper, so this has to run on one, normally the main thread.
    Toast.makeText(view.context, message, Toast.LENGTH_SHORT).show()
    // The whole answer is returned so each caller decides what a success means for its panel.
    return response
}

// ExpressOrderTravelStateView

internal fun behaviorOf(view: ExpressOrderTravelStateView): BottomSheetBehavior<ConstraintLayout> =
    BottomSheetBehavior.from<ConstraintLayout>(view)

/** 追加车型: multi-select, a row tap toggles it. */
internal fun carTypeAdapterOf(view: ExpressOrderTravelStateView) =
    ExpressCarTypeAdapter(mutableListOf(), false, true).apply {
        // Only taps on the item_root child count; other child views of the row are ignored here.
        setOnItemChildClickListener { _, v, position ->
            if (v.id == R.id.item_root) {
                // Toggles the model flag in place, with no limit on how many rows are checked.
                getItem(position).isChecked = !getItem(position).isChecked
                // Rebinds just this row so its check mark follows the flag.
                notifyItemChanged(position)
            }
        }
    }

/**
 * info may be null. The dialog then gets a null id and Business.EXPRESS, and the reload asks for a
 * null id.
 */
internal fun createCancelClick(aty: ExpressTravelActivity, info: OrderInfo?): (View) -> Unit = {
    cancelOrder(aty, info, Business.EXPRESS) { aty.viewModel.expressOrderDetail(info?.id) }
}

/**
 * Asks the ViewModel for the call with the order id and driver phone; this handler does no dialing
 * itself.
 */
internal fun travelPhoneClick(aty: ExpressTravelActivity, info: OrderInfoWrap): (View) -> Unit = {
    aty.viewModel.orderCall(info.order.id, info.order.driverPhone)
}

/**
 * Not a listener: calling it records the alarm and dials at once, and it returns Unit. The pay and
 * evaluate police variants below work the same way.
 */
internal fun travelPoliceClick(info: OrderInfoWrap, view: ExpressOrderTravelStateView) = alarm(info.order.id, view)

internal fun travelCancelClick(aty: ExpressTravelActivity, info: OrderInfoWrap): (View) -> Unit = {
    cancelOrder(aty, info.order, Business.EXPRESS) { aty.viewModel.expressOrderDetail(info.order.id) }
}

/**
 * Payment goes through showPaymentDialog with the order; nothing here waits for its outcome.
 */
internal fun payClick(aty: ExpressTravelActivity, info: OrderInfoWrap): (View) -> Unit = {
    aty.showPaymentDialog(info.order)
}

/**
 * The pay and evaluate states reuse the travel-state phone action through these aliases.
 */
internal fun payPhoneClick(aty: ExpressTravelActivity, info: OrderInfoWrap) = travelPhoneClick(aty, info)

internal fun payPoliceClick(info: OrderInfoWrap, view: ExpressOrderTravelStateView) = alarm(info.order.id, view)

internal fun payComplaintClick(aty: ExpressTravelActivity, info: OrderInfoWrap): (View) -> Unit = {
    complaint(aty, info.order)
}

internal fun evaluatePhoneClick(aty: ExpressTravelActivity, info: OrderInfoWrap) = travelPhoneClick(aty, info)

internal fun evaluatePoliceClick(info: OrderInfoWrap, view: ExpressOrderTravelStateView) = alarm(info.order.id, view)

/**
 * Reuses the pay-state complaint, so both states open feedback with the same order.
 */
internal fun evaluateComplaintClick(aty: ExpressTravelActivity, info: OrderInfoWrap) = payComplaintClick(aty, info)

/** 返回首页 from the cancelled order. */
internal fun cancelClick(aty: ExpressTravelActivity): (View) -> Unit = {
    aty.finishToActivity(MainActivity::class.java)
}

internal fun cancelComplaintClick(aty: ExpressTravelActivity, info: OrderInfo): (View) -> Unit = {
    complaint(aty, info)
}

/** A stored score reloads the order, which then shows it as rated. */
internal suspend fun scoreRequest(
    id: String, score: Int, businessId: String, plateNo: String, driverId: String, view: ExpressOrderTravelStateView
) {
    // Only a success reloads; a failed or missing answer leaves the panel as it is, with just the
    // toast. The as? cast skips the reload when the view's context is not an
    // ExpressTravelActivity.
    if (sendScore(id, score, businessId, plateNo, driverId, view)?.isSuccess() == true) {
        (view.context as? ExpressTravelActivity)?.viewModel?.expressOrderDetail(id)
    }
}

// OrderTravelStateView (intercity)

internal fun orderCreateDetailsClick(info: OrderInfo, aty: IntercityTravelActivity): (View) -> Unit = {
    IntercityDetailsDialog.newInstance(info).show(aty.supportFragmentManager)
}

/**
 * A null carTypes list opens the dialog with an empty list.
 */
internal fun orderCreateSeeCarsClick(info: OrderInfo, aty: IntercityTravelActivity): (View) -> Unit = {
    IntercityCarTypesDialog.newInstance(info.carTypes.orEmpty()).show(aty.supportFragmentManager)
}

/**
 * Falls back to Business.INTERCITY when the order carries no businessId, and reloads the intercity
 * detail for info.id.
 */
internal fun orderCreateCancelClick(aty: IntercityTravelActivity, info: OrderInfo): (View) -> Unit = {
    cancelOrder(aty, info, Business.INTERCITY) { aty.viewModel.intercityOrderDetail(info.id) }
}

internal fun orderTravelPhoneClick(aty: IntercityTravelActivity, info: OrderInfoWrap): (View) -> Unit = {
    aty.viewModel.orderCall(info.order.id, info.order.driverPhone)
}

/**
 * Unwraps the order, so the travel state cancels exactly like the created state.
 */
internal fun orderTravelCancelClick(aty: IntercityTravelActivity, info: OrderInfoWrap) = orderCreateCancelClick(aty, info.order)

internal fun orderPayPhoneClick(aty: IntercityTravelActivity, info: OrderInfoWrap) = orderTravelPhoneClick(aty, info)

internal fun orderPayComplaintClick(aty: IntercityTravelActivity, info: OrderInfoWrap): (View) -> Unit = {
    complaint(aty, info.order)
}

internal fun orderEvaluatePhoneClick(aty: IntercityTravelActivity, info: OrderInfoWrap) = orderTravelPhoneClick(aty, info)

internal fun orderEvaluateComplaintClick(aty: IntercityTravelActivity, info: OrderInfoWrap) = orderPayComplaintClick(aty, info)

/** 返回首页 from the cancelled order. */
internal fun cancelTextClick(): (View) -> Unit = {
    (it.context as Activity).finishToActivity(MainActivity::class.java)
}

internal fun orderCancelComplaintClick(aty: IntercityTravelActivity, info: OrderInfo): (View) -> Unit = {
    complaint(aty, info)
}

/** A stored score locks the rating bar. */
internal suspend fun orderScoreBlock(
    id: String, score: Int, businessId: String, plateNo: String, driverId: String, view: OrderTravelStateView
) {
    // On success the bar is marked not clickable. On failure it is left as it was.
    if (sendScore(id, score, businessId, plateNo, driverId, view)?.isSuccess() == true) {
        view.mEvaluateViewBinding.ratingBar.isClickable = false
    }
}
