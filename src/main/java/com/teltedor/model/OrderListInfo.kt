/*
 * Rows of hitch invitations, each pairing the passenger's order with a driver trip and showing
 * route, driver, car, seats and fare.
 */
package com.teltedor.model

/**
 * 顺风车邀请记录; inviteStatus 0 已邀请 1 已接受 2 已拒绝
 */
data class OrderListInfo(
    val inviteId: String?,
    val orderId: String?,
    val driverOrderId: String?,
    val inviteStatus: String?,
    val startCityName: String?,
    val startLocation: String?,
    val endCityName: String?,
    val endLocation: String?,
    val headUrl: String?,
    val driverName: String?,
    val driverLevel: String?,
    val remainingSeats: Int?,
    val orderFee: Double?,
    val percentage: Int,
    val vehicleColor: String?,
    val brand: String?,
    val series: String?,
    var discountFee: Double?,
    val endPretime: Long?
)

/**
 * Groups the rows by direction; either list may be null rather than empty.
 */
data class InviteListInfo(val inviteList: List<OrderListInfo>?, val beInviteList: List<OrderListInfo>?)
