package com.teltedor.ui.hitch

import android.view.View
import android.widget.Toast
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.network.AppException
import com.teltedor.model.BargainInfo

/**
 * 分享好友: asks the server for the order's bargain share page and sends it to WeChat.
 */
internal fun bargainShareClick(info: BargainInfo?, act: HitchBargainActivity): (View) -> Unit = {
    val shareInfo = act.viewModel.shareOrderSeekDriverInfo
    // Observed from the first tap on, so an earlier answer is not shared again.
    if (!shareInfo.hasObservers()) shareInfo.observe(act) { act.parseState(it, shareOrderCallback(act), bargainDetailsError(act)) }
    act.viewModel.shareOrderSeekDriver(act.intent?.getStringExtra("orderId"))
}

internal fun bargainDetailsError(act: HitchBargainActivity): (AppException) -> Unit = {
    Toast.makeText(act, it.errorMsg, Toast.LENGTH_SHORT).show()
}

/**
 * After the countdown has ended and the order time was updated, the bargain details are fetched again.
 */
class UpdateOrderTimeSuccess(private val activity: HitchBargainActivity) : (Any?) -> Unit {
    override fun invoke(result: Any?) = activity.needRefreshData()
}
