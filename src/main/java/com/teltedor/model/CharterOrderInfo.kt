/*
 * Groups nullable order, driver and product ids into one value.
 */
package com.teltedor.model

data class CharterOrderInfo(val orderId: String?, val driverId: String?, val productId: String?)
