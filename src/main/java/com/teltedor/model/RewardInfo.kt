package com.teltedor.model

/**
 * 福利页数据: withdrawStatus "1" 可提现; aline/bline 活动说明
 */
data class InvitationPageData(
    val cashFee: String?,
    val freezeFee: String?,
    val withdrawStatus: String?,
    val aline: String?,
    val bline: String?,
    val alipayNum: String?,
    val alipayName: String?
)

/**
 * 提现限额: withdrawMinFee 最小, dataExt 最大
 */
data class PublicSetting(val withdrawMinFee: Double?, val dataExt: Double?)

data class FaceToFaceInfo(val qrcodeBgimg: String?, val qrcodeUrl: String?)

/**
 * 奖励记录 / 邀请奖励
 */
data class RewardRecord(val title: String?, val rewardFee: String?, val createTime: Long?)
