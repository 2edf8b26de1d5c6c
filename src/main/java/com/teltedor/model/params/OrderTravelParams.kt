package com.teltedor.model.params

/**
 * 取消订单: 当前位置 address + point ("lng,lat") 与原因
 */
data class OrderTravelParams(var orderId: String?, var address: String?, var point: String?, var reason: String?)
