/*
 * Pairs a nullable car type id with a mutable checked flag, false by default.
 */
package com.teltedor.model

data class ExpressCarInfoCheck(
    val carTypeId : Int?,
    var isChecked:Boolean=false
)
