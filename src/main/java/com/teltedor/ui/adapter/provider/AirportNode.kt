/*
 * Wraps an AirPortInfo as an expandable tree node that starts collapsed. Its names, locations and
 * codes are copied into mutable fields when it is built; adCode takes the info's cityCode, and
 * pinyin starts empty.
 */
package com.teltedor.ui.adapter.provider

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.teltedor.model.AirPortInfo

class AirportNode(override val childNode: MutableList<BaseNode>?, val city: AirPortInfo) :
    BaseExpandNode() {
    var cityName: String? = city.cityName
    var airportName: String? = city.airportName
    var locations: String? = city.locations
    var pinyin: String? = ""
    var airportCode: String? = city.airportCode
    var adCode: String? = city.cityCode

    init {
        isExpanded = false
    }

    override fun toString(): String {
        return "cityName: $cityName, locations: $locations, airportCode: $airportCode, adCode: $adCode"
    }
}
