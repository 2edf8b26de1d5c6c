package com.teltedor.ui.hitch

import android.view.View
import android.widget.Toast
import com.teltedor.R
import com.teltedor.common.network.AppException
import com.teltedor.common.utils.ActivityStack
import com.teltedor.model.OrderCancel
import com.teltedor.model.OrderInfo
import com.teltedor.model.ShareInfo
import com.teltedor.ui.welfare.shareToWeChat
import org.jetbrains.anko.startActivity

private val HitchWaitAnswerActivity.orderId get() = intent?.getStringExtra("orderId")

/** 取消行程 confirmed: cancels the order; the reload after it opens the cancelled trip. */
internal fun cancelOrderCallback(act: HitchWaitAnswerActivity): (String) -> Unit = {
    act.viewModel.hitchCancelOrder(OrderCancel(act.orderId, it.ifEmpty { null }))
}

internal fun hitchCancelOrderCallback(): (Any?) -> Unit = {
    (ActivityStack.getInstance().findActivity(HitchWaitAnswerActivity::class.java) as? HitchWaitAnswerActivity)?.needRefreshData()
}

/** 砍价: the bargain page of this order. */
internal fun bargainCallback(act: HitchWaitAnswerActivity): (View) -> Unit = {
    act.startActivity<HitchBargainActivity>("orderId" to act.orderId)
    act.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
}

/** 感谢费 chosen in HitchTipDialog. */
internal fun addMoneyCallback(act: HitchWaitAnswerActivity): (String) -> Unit = {
    act.viewModel.hitchAddOrderThankFee(act.orderId, it)
}

internal fun thankFeeCallback(act: HitchWaitAnswerActivity): (Any?) -> Unit = {
    act.viewModel.hitchOrderDetail(act.orderId)
}

/** The bargain time has run out: the order and its bargain state are loaded again. */
internal fun updateOrderTimeCallback(act: HitchWaitAnswerActivity): (Any?) -> Unit = {
    act.needRefreshData()
}

/** 附近顺路车主; the bargain state is fetched with each list. */
internal fun driverOrderListCallback(act: HitchWaitAnswerActivity): (List<OrderInfo>?) -> Unit = {
    act.binding.refreshLayout.finishRefresh()
    act.hitchWaitDriverAdapter?.setList(it)
    act.viewModel.getIfBargain(act.orderId)
}

internal fun driverOrderListErrorCallback(act: HitchWaitAnswerActivity): (AppException) -> Unit = {
    act.binding.refreshLayout.finishRefresh()
    Toast.makeText(act, it.errorMsg, Toast.LENGTH_SHORT).show()
}

/** 收藏 toggled: the detail is reloaded for the new collectionStatus. */
internal fun hitchedCollectionCallback(act: HitchWaitAnswerActivity): (Any?) -> Unit = {
    act.viewModel.hitchOrderDetail(act.orderId)
}

/** The server's share page goes to WeChat. */
internal fun shareOrderCallback(act: android.app.Activity): (ShareInfo?) -> Unit = {
    shareToWeChat(act, it?.url, it?.title, it?.content)
}
