package com.teltedor.ui.intercity

import android.app.Activity
import com.teltedor.R
import org.jetbrains.anko.startActivity

/**
 * 订单详情: a created intercity order is followed on its travel screen.
 */
object OrderDetailActivity {
    fun start(activity: Activity, businessId: String, orderId: String?) {
        activity.startActivity<IntercityTravelActivity>("orderId" to orderId)
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }
}
