/*
 * Holds one optional evaluation text, which is null when nothing is set.
 */
package com.teltedor.model

data class EvaluationContent(
    var evaluateText:String?=null
)
