package com.teltedor.model

/**
 * 星级对应的评价文字
 */
data class StarInfo(val evaluateLevel: Int?, val evaluateText: String?)
