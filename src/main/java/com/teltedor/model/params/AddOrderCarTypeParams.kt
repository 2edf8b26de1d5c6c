package com.teltedor.model.params

/**
 * 等待应答时追加车型
 */
data class AddOrderCarTypeParams(var orderId: String?, var carTypeId: Int?, var ticketId: String?)
