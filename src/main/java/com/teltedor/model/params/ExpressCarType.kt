/*
 * A car type with its price, ticket and deduction figures for an express order.
 */
package com.teltedor.model.params

data class ExpressCarType(
    var carTypeId: Int?,
    var price: Double?,
    var ticketId: String?,
    var deductPrice: Double?,
    var maxTicketMoney: Double?
)
