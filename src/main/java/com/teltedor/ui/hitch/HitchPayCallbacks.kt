package com.teltedor.ui.hitch

import android.location.Location
import android.view.View
import com.teltedor.base.finishToActivity
import com.teltedor.common.utils.ActivityStack
import com.teltedor.model.OrderInfoWrap
import com.teltedor.ui.activity.MainActivity
import com.teltedor.ui.dialog.HitchNoOrderCancelDialog
import com.teltedor.ui.user.TravelOrderActivity
import org.jetbrains.anko.startActivity
import unnamed.showPaymentDialog

/**
 * Back leaves the order's screens for the trip list when it is open, else for the home screen, so that the
 * waiting screen below does not open this screen again.
 */
internal val HitchPayActivity.backEvent: () -> Unit
    get() = {
        MainActivity.isHitch = true
        finishToActivity(if (ActivityStack.getInstance().findActivity(TravelOrderActivity::class.java) == null) MainActivity::class.java else TravelOrderActivity::class.java)
    }

internal val HitchPayActivity.btnUpClick: (View) -> Unit get() = { backEvent() }

internal val myLocationChangeListener: (Location) -> Unit = { }

/** 立即支付: the China UMS pay screen answers onActivityResult; a paid order comes back through the socket (event 200). */
internal fun nextClick(act: HitchPayActivity, wrap: OrderInfoWrap?): (View) -> Unit = {
    wrap?.let { act.showPaymentDialog(it.order) }
}

/** 取消订单: asks for the reason, then CancelOrderConfirm cancels. */
internal fun cancelClick(act: HitchPayActivity): (View) -> Unit = {
    HitchNoOrderCancelDialog.newInstance(true).onPositive(CancelOrderConfirm(act)).show(act.supportFragmentManager)
}

/** The order is cancelled: its travel screen shows it as cancelled, and this pay screen closes. */
internal val onStateSuccess: (Any?) -> Unit = {
    (ActivityStack.getInstance().findActivity(HitchPayActivity::class.java) as? HitchPayActivity)?.run {
        startActivity<HitchTravelActivity>("orderId" to orderId)
        finish()
    }
}
