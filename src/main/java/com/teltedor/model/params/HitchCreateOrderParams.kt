/*
 * Holds the values gathered to create an order between a start and an end place, as one mutable
 * data class with defaults and no logic of its own.
 */
package com.teltedor.model.params

/**
 * Every property is a var, so callers can fill it after construction; the three Int counts default
 * to 1 and can't be null, while the rest default to null. Equals, hashCode and copy cover all 17
 * properties.
 */
data class HitchCreateOrderParams(var startArea: String? = null,
                                  var endArea: String? = null,
                                  var startCity: String? = null,
                                  var startLocation: String? = null,
                                  var startPoint: String? = null,
                                  var endCity: String? = null,
                                  var endLocation: String? = null,
                                  var endPoint: String? = null,
                                  var orderSource: Int = 1,
                                  var orderType: Int = 1,
                                  var passengerNum: Int = 1,
                                  var remark: String? = null,
                                  var estimateFee: String? = null,
                                  var deductFee: Double? = null,
                                  var startPretime: Long? = null,
                                  var endPretime: Long? = null,
                                  var estimateDistance: Float? = null)
