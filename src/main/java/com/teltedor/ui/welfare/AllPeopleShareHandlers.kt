/*
 * Callback factories for the share-reward screen: each binds the activity and returns the lambda a
 * result handler calls. Every error is shown through showMessage with its errorMsg, order lists go
 * to setUserOrders or setDriverOrders, and a fetched share link is sent to WeChat.
 */
package com.teltedor.ui.welfare

import com.teltedor.common.network.AppException
import com.teltedor.model.RewardOrderList
import com.teltedor.model.ShareInfo

fun onShareCityListError(activity: AllPeopleShareActivity): (AppException) -> Unit = { activity.showMessage(it.errorMsg) }

fun onUserOrderListSuccess(activity: AllPeopleShareActivity): (MutableList<RewardOrderList>) -> Unit = { activity.setUserOrders(it) }

fun onUserOrderListError(activity: AllPeopleShareActivity): (AppException) -> Unit = { activity.showMessage(it.errorMsg) }

fun onDriverOrderListSuccess(activity: AllPeopleShareActivity): (MutableList<RewardOrderList>) -> Unit = { activity.setDriverOrders(it) }

fun onDriverOrderListError(activity: AllPeopleShareActivity): (AppException) -> Unit = { activity.showMessage(it.errorMsg) }

/**
 * 分享订单到微信，描述为点击时记下的起终点
 */
fun onUserOrderSuccess(activity: AllPeopleShareActivity): (ShareInfo) -> Unit = {
    shareToWeChat(activity, it.url, it.title, "${activity.startCity} → ${activity.endCity}")
}

fun onUserOrderError(activity: AllPeopleShareActivity): (AppException) -> Unit = { activity.showMessage(it.errorMsg) }

/**
 * The description reads startCity and endCity when the share result arrives, so those fields must
 * be set before the share request is made.
 */
fun onDriverOrderSuccess(activity: AllPeopleShareActivity): (ShareInfo) -> Unit = {
    shareToWeChat(activity, it.url, it.title, "${activity.startCity} → ${activity.endCity}")
}

fun onDriverOrderError(activity: AllPeopleShareActivity): (AppException) -> Unit = { activity.showMessage(it.errorMsg) }
