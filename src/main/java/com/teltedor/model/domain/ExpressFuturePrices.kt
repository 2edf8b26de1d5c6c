package com.teltedor.model.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 快车下单页参数: channel 1 实时 2 接机 3 送机; realTime 1 现在 2 预约; orderType 4 接机 5 送机 6 实时
 */
@Parcelize
data class ExpressFuturePrices(
    var channel: Int? = null,
    var cityCode: String? = null,
    var startPoint: PoiInfo? = null,
    var endPoint: PoiInfo? = null,
    var realTime: Int? = null,
    var timeMillis: Long? = null,
    var passengerPhone: String? = null,
    var orderType: Int? = null
) : Parcelable
