package com.teltedor.model.domain

/**
 * assets/city.json 的城市, point 为 "lat,lng"
 */
data class RouteCity(
    val name: String?,
    val city: String?,
    val pinYin: String?,
    val cityCode: String?,
    val adCode: String?,
    val point: String?
)
