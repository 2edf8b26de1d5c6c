package com.teltedor.model

/**
 * 顺风车邀请: id 为邀请 id, inviteStatus 1 接受 2 拒绝
 */
data class TbOrderInvite(
    var id: String? = null,
    var orderId: String? = null,
    var driverOrderId: String? = null,
    var inviteStatus: String? = null,
    var address: String? = null,
    var point: String? = null
)
