/*
 * Order detail response; only the order is non-null, while car and rating may be absent.
 */
package com.teltedor.model

/**
 * 订单详情: 订单 + 车辆 + 评价
 */
data class OrderInfoWrap(val order: OrderInfo, val car: CarInfo?, val orderScore: OrderScore?)

data class CarInfo(val plateNo: String?, val vehicleColor: String?, val brand: String?, val series: String?)

data class OrderScore(val score: Int?, val comment: String?)
