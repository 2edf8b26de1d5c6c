/*
 * Acts as a string callback that ignores its argument, asks the view model to cancel the
 * activity's order, then passes each cancel result to parseState.
 */
package com.teltedor.ui.hitch

import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.model.OrderCancel

class CancelOrderConfirm(private val activity: HitchPayActivity) : Function1<String, Unit> {
    override fun invoke(it: String) {
        activity.viewModel.hitchCancelOrder(OrderCancel(activity.orderId))
        activity.viewModel.hitchCancelOrderInfo.observe(activity) {
            activity.parseState(it, onStateSuccess)
        }
    }
}
