/*
 * The bargain state of an order, plus the friends who cut its fare.
 */
package com.teltedor.model

/**
 * 砍价: bargainStatus 1 未砍价 2 砍价中 3 砍价完成 4 活动结束; secondTime 剩余秒数
 */
data class BargainInfo(
    val secondTime: Int?,
    val maxMoney: Double?,
    val sumBargainMoney: Double?,
    val surplusEstimate: Double?,
    val bargainHistoryList: List<BargainHistory>?,
    val activeRule: String?,
    val bargainStatus: Int?
)

/**
 * One friend's cut: avatar, name and amount.
 */
data class BargainHistory(val headUrl: String?, val nickName: String?, val bargainMoney: Double?)
