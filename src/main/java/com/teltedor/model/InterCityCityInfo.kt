package com.teltedor.model

/**
 * 城市及其拼车点
 */
data class InterCityCityInfo(val cityName: String?, val fenceList: List<FenceInfo>?)
