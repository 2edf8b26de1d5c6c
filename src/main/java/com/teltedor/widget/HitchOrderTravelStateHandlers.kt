package com.teltedor.widget

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Toast
import com.teltedor.R
import com.teltedor.base.finishToActivity
import com.teltedor.common.ext.callPhone
import com.teltedor.ext.isDialedNumber
import com.teltedor.ext.serviceTelPhone
import com.teltedor.model.OrderCancel
import com.teltedor.model.OrderInfo
import com.teltedor.model.OrderInfoWrap
import com.teltedor.model.StarInfo
import com.teltedor.ui.activity.MainActivity
import com.teltedor.ui.dialog.HitchNoOrderCancelDialog
import com.teltedor.ui.help.FeedbackActivity
import com.teltedor.ui.hitch.HitchTravelActivity
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.startActivity
import unnamed.showPaymentDialog

/** 联系车主: the number to dial comes back through orderCallInfo. */
internal fun phoneClickHandler(aty: HitchTravelActivity, info: OrderInfoWrap): (View) -> Unit = {
    aty.viewModel.orderCall(info.order.id, info.order.driverPhone)
}

/** 取消行程: asks the reason, then cancels; hitchCancelOrderInfo reloads the trip. */
internal fun cancelClickHandler(aty: HitchTravelActivity): (View) -> Unit = {
    HitchNoOrderCancelDialog.newInstance(true)
        .onPositive { aty.viewModel.hitchCancelOrder(OrderCancel(aty.orderId, it)) }
        .show(aty.supportFragmentManager)
}

internal fun payCancelHandler(aty: HitchTravelActivity) = cancelClickHandler(aty)

/** 立即支付: the pay screen answers HitchTravelActivity.onActivityResult. */
internal fun payNextHandler(aty: HitchTravelActivity, info: OrderInfoWrap): (View) -> Unit = {
    aty.showPaymentDialog(info.order)
}

internal fun serviceClickHandler(aty: HitchTravelActivity, info: OrderInfoWrap): (View) -> Unit = { dialService(aty, info.order.routeId) }

internal fun evaluateServiceHandler(aty: HitchTravelActivity, info: OrderInfoWrap) = serviceClickHandler(aty, info)

/** 客服: dials the service number, or shows why it can't. */
private fun dialService(context: Context, routeId: String?) = serviceTelPhone(routeId ?: "") { success, message ->
    if (success && message != null && message.isDialedNumber()) context.callPhone(message)
    else Toast.makeText(context, message ?: "获取客服电话失败", Toast.LENGTH_SHORT).show()
}

/** 投诉: the feedback screen for this order. */
internal fun complaintClickHandler(aty: HitchTravelActivity, info: OrderInfo): (View) -> Unit = {
    aty.startActivity<FeedbackActivity>("order" to info)
    aty.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
}

/** 返回首页: back to the hitch tab of the home screen. */
internal val HitchOrderTravelStateView.orderCancelTapHandler: (View) -> Unit
    get() = {
        MainActivity.isHitch = true
        (context as Activity).finishToActivity(MainActivity::class.java)
    }

/** A rated trip: the star text of its score. */
internal fun starRatingHandler(score: Float, view: HitchOrderTravelStateView): (List<StarInfo>?) -> Unit = { infos ->
    infos?.firstOrNull { it.evaluateLevel?.toFloat() == score }?.let { view.mEvaluateViewBinding.layoutEvaluate.setComment(it.evaluateText) }
}

/** Not rated yet: each rating change sets the score and its star text; the first one opens the labels. */
internal fun starInfoHandler(view: HitchOrderTravelStateView): (List<StarInfo>?) -> Unit = {
    view.mEvaluateViewBinding.layoutEvaluate.onRatingChange(StarRatingChangeListener(view, it, Ref.BooleanRef().apply { element = true }))
}

internal fun labelListHandler(view: HitchOrderTravelStateView): (List<String>?) -> Unit = {
    view.mEvaluateViewBinding.layoutEvaluate.setCommentList(it.orEmpty())
}
