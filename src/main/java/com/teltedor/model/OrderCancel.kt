/*
 * Cancel request body; reason stays null unless it is set.
 */
package com.teltedor.model

data class OrderCancel(var orderId: String?, var reason: String? = null)
