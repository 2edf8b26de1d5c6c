package com.teltedor.model

/**
 * 顺风车确认上车/到达: 当前位置 address + point ("lng,lat")
 */
data class OrderState(var orderId: String? = null, var address: String? = null, var point: String? = null)
