/*
 * Pairs each business type's string code with its display text; all are reassignable vars.
 */
package com.teltedor.app

/**
 * 业务类型
 */
object Business{

    var HITCH = "1"
    var HITCH_TEXT = "顺风车"
    var INTERCITY = "2"
    var INTERCITY_TEXT = "城际"
    var TAXI = "3"
    var TAXI_TEXT = "出租车"
    var EXPRESS = "4"
    var EXPRESS_TEXT = "快车"
    var CHARTERED = "5"
    var CHARTERED_TEXT = "包车"
}
