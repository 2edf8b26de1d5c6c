/*
 * Wraps a RouteCity as an expandable tree node that starts collapsed, copying its city name,
 * point, pinyin and codes when it is built. keyword takes the RouteCity's name, and toString lists
 * these fields except adCode.
 */
package com.teltedor.ui.adapter.provider

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.teltedor.model.domain.RouteCity

class CityNode(override val childNode: MutableList<BaseNode>?, val city: RouteCity) : BaseExpandNode(){
    var cityName: String? = city.city
    var point: String? = city.point
    var pinyin: String? = city.pinYin
    var cityCode: String? = city.cityCode
    var adCode: String? = city.adCode
    var keyword: String? = city.name
    init {
        isExpanded = false
    }

    override fun toString(): String {
        return "cityName: $cityName, point: $point, pinyin: $pinyin, cityCode: $cityCode, keyword: $keyword"
    }
}
