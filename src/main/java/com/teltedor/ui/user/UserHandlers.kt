/*
 * Navigation targets for the personal centre menu and the trip history list, all started through
 * one private helper that adds the slide-in animation. Trip entries pick a screen by business, and
 * hitch orders also by status: status 100 opens the wait-for-answer page, any other the travel
 * page; each detail page receives the order id as the orderId extra.
 */
package com.teltedor.ui.user

import android.app.Activity
import com.teltedor.R
import com.teltedor.model.OrderInfo
import com.teltedor.ui.chartered.CharteredActivity
import com.teltedor.ui.chartered.CharteredH5
import com.teltedor.ui.express.ExpressTravelActivity
import com.teltedor.ui.help.ServiceScheduleActivity
import com.teltedor.ui.hitch.HitchTravelActivity
import com.teltedor.ui.hitch.HitchWaitAnswerActivity
import com.teltedor.ui.intercity.IntercityTravelActivity
import com.teltedor.ui.safety.SafetyActivity
import com.teltedor.ui.setting.SettingsActivity
import com.teltedor.ui.wallet.CouponActivity
import com.teltedor.ui.welfare.TaxiFareActivity
import com.teltedor.utils.Caches
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Pairs become intent extras via Anko; the spread copies the vararg into the array it expects. The
 * animation call must follow the start to apply to it.
 */
private fun Activity.open(cls: Class<out Activity>, vararg params: Pair<String, Any?>) {
    AnkoInternals.internalStartActivity(this, cls, arrayOf(*params))
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
}

// 个人中心菜单
fun orderAction(activity: UserActivity) = activity.open(TravelOrderActivity::class.java)

fun couponAction(activity: UserActivity) = activity.open(CouponActivity::class.java)

fun welfareAction(activity: UserActivity) = activity.open(TaxiFareActivity::class.java)

fun safetyAction(activity: UserActivity) = activity.open(SafetyActivity::class.java)

fun helpAction(activity: UserActivity) = activity.open(ServiceScheduleActivity::class.java)

fun settingAction(activity: UserActivity) = activity.open(SettingsActivity::class.java)

// 行程记录：按业务与状态打开订单页；出租车订单由快车行程页显示
fun openHitchOrder(activity: Activity, order: OrderInfo) = activity.open(
    if (order.orderStatus == 100) HitchWaitAnswerActivity::class.java else HitchTravelActivity::class.java,
    "orderId" to order.id
)

fun openIntercityOrder(activity: Activity, order: OrderInfo) =
    activity.open(IntercityTravelActivity::class.java, "orderId" to order.id)

fun openExpressOrder(activity: Activity, order: OrderInfo) =
    activity.open(ExpressTravelActivity::class.java, "orderId" to order.id)

/**
 * Charter orders open a web page: the charteredUnFinish template is filled in order with null, the
 * driver id, the order id and the cached access token, and passed as the url extra.
 */
fun openCharterOrder(activity: Activity, order: OrderInfo) = activity.open(
    CharteredActivity::class.java,
    "url" to String.format(CharteredH5.charteredUnFinish, null, order.driverId, order.id, Caches.accessToken)
)
