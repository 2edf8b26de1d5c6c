/*
 * Carries an intercity passenger order request as mutable properties, with passengerNum defaulting
 * to 1.
 */
package com.teltedor.model.params

/**
 * carTypes is a List, so it keeps order and duplicates; changing any var property changes the
 * data-class hashCode.
 */
data class IntercityPersonCreateOrderParams(
    var airportFlag: Int = 0,
    var orderSource: Int = 1,
    var orderType: Int = 1,
    var passengerNum: Int = 1,
    var remark: String? = null,
    var routeId: Int? = null,
    var carTypes: List<CarType>? = null,
    var startCity: String? = null,
    var endCity: String? = null,
    var startLocation: String? = null,
    var endLocation: String? = null,
    var startPoint: String? = null,
    var endPoint: String? = null,
    var startPretime: Long? = null,
    var endPretime: Long? = null,
)
