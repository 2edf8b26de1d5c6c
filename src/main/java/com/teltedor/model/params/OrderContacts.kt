package com.teltedor.model.params

/**
 * 代叫时的乘车人
 */
data class OrderContacts(var phone: String?)
