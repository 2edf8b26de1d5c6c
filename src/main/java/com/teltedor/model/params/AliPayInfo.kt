package com.teltedor.model.params

/**
 * 提现到支付宝
 */
data class AliPayInfo(
    var withdrawAmount: String? = null,
    var accountName: String? = null,
    var aliPayiDentity: String? = null
)
