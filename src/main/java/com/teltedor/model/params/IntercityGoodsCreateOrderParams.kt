/*
 * Carries an intercity goods order request as mutable, mostly nullable properties with defaults.
 */
package com.teltedor.model.params

/**
 * Unlike the person variant, orderType defaults to 3 and carTypes is a Set, so duplicate car types
 * collapse; orderContacts may hold null entries.
 */
data class IntercityGoodsCreateOrderParams(
    var airportFlag: Int = 0,
    var orderSource: Int = 1,
    var orderType: Int = 3,
    var goodsNum: Int? = null,
    var goodsType: String? = null,
    var remark: String? = null,
    var routeId: Int? = null,
    var carTypes: Set<CarType>? = null,
    var orderContacts: List<Contacts?>? = null,
    var startCity: String? = null,
    var endCity: String? = null,
    var startLocation: String? = null,
    var endLocation: String? = null,
    var startPoint: String? = null,
    var endPoint: String? = null,
    var startPretime: Long? = null,
    var endPretime: Long? = null,
)
