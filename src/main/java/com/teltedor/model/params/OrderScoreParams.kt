/*
 * Rating request body; score stays 0 until the caller sets it.
 */
package com.teltedor.model.params

data class OrderScoreParams(
    var orderId: String? = null,
    var score: Int = 0,
    var comment: String? = null,
    var businessId: String? = null,
    var plateNo: String? = null,
    var driverId: String? = null
)
