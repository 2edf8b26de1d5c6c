package com.teltedor.model

/**
 * 城际线路配置: id 即 routeId, 运营时间 "HH:mm"
 */
data class IntercityConfigInfo(
    val id: Int?,
    val carpoolOperationStartTime: String?,
    val carpoolOperationEndTime: String?,
    val sendAfterMin: Int?,
    val maxSeatNum: Int?
)
