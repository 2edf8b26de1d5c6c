package com.teltedor.model.domain

import android.os.Parcelable
import com.amap.api.services.core.LatLonPoint
import com.chad.library.adapter.base.entity.MultiItemEntity
import kotlinx.parcelize.Parcelize

/**
 * 地点: adCode 区县编码, businessArea 顺风车区域; itemType 1 POI 2 POI 的门 (SearchAddressAdapter)
 */
@Parcelize
data class PoiInfo(
    val provinceName: String? = null,
    val city: String? = null,
    val district: String? = null,
    val title: String? = null,
    val address: String? = null,
    val latLonPoint: LatLonPoint? = null,
    val cityCode: String? = null,
    val adCode: String? = null,
    val adName: String? = null,
    val businessArea: String? = null,
    override val itemType: Int = 1,
    var isScale: Boolean = false,
    val id: Int? = null
) : MultiItemEntity, Parcelable
