package com.teltedor.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 快车车型预估价; orderPoint 为路线 "lng,lat;lng,lat;", ddistance 公里, dduration 分钟
 */
@Parcelize
data class ExpressCarInfo(
    val carTypeId: Int?,
    val carTypeName: String?,
    val carImg: String?,
    val carTypeFee: String?,
    val price: String?,
    val ticketId: String?,
    val deductPrice: Double?,
    val maxTicketMoney: Double?,
    val preferentialAmount: Double?,
    val oldPrice: String?,
    val businessId: String?,
    val orderPoint: String?,
    val ddistance: Double?,
    val dduration: Double?,
    var isChecked: Boolean = false
) : Parcelable
