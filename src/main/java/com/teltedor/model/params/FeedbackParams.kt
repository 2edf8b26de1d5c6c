/*
 * Mutable data holder whose fields all default to null, except userType, which starts at 2.
 */
package com.teltedor.model.params

data class FeedbackParams(
    var cityCode: String? = null,
    var createUserPhone: String? = null,
    var workContent: String? = null,
    var orderTypeId: String? = null,
    var orderId: Int? = null,
    var pictureUrls: MutableList<String>? = null,
    var userType: Int = 2,
)
