/*
 * Invoice application body: header, tax number, recipient contacts and the ids of the orders to
 * invoice.
 */
package com.teltedor.model.params

data class InvoiceParams(
    var header: String? = null,
    var taxpayerNo: String? = null,
    var recipient: String? = null,
    var userPhone: String? = null,
    var email: String? = null,
    var orderIds: List<Int>? = null
)
