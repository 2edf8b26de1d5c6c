package com.teltedor.model.params

/**
 * 下单车型及其抵扣后价格
 */
data class CarType(val carTypeId: Int?, val deductFee: Double?)
