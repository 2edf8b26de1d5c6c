package com.teltedor.model

/**
 * Only pinyin is mutable and defaults to null, so it can be set after construction.
 */
data class AirPortInfo(
    val id: String?,//id	String
    val airportCode: String?,//地区码 如北京 PEK	String
    val airportName: String?,//机场名称	String
    //城市信息
    val cityCode: String?,//城市CODE	String
    val cityName: String?,//城市名称	String
    val cityId: String?,//城市ID	String
    val locations: String?,//经纬度	String
    var pinyin: String? = null,//城市拼音
)
