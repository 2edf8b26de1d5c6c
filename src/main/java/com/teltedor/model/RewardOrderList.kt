package com.teltedor.model

/**
 * 可分享/已奖励的订单
 */
data class RewardOrderList(
    val orderId: String?,
    val startCityName: String?,
    val endCityName: String?,
    val startLocation: String?,
    val endLocation: String?,
    val rewardFee: String?,
    val createTime: Long?
)
