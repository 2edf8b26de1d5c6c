package com.teltedor.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 城际围栏: shape 为 "lng,lat;lng,lat"
 */
@Parcelize
data class FenceInfo(
    var id: String? = null,
    var fenceName: String? = null,
    var shape: String? = null,
    var startSitePoint: String? = null,
    var endSitePoint: String? = null,
    var sitePoint: String? = null
) : Parcelable
