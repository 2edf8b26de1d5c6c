/*
 * Holds two nullable amounts, deductFee and orderFee, compared by value.
 */
package com.teltedor.model

data class EstimatedPrice(
    val deductFee: Double?, val orderFee: Double?
)
