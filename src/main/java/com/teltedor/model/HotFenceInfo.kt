/*
 * A popular intercity route: start and end fence, each with its shape and site point.
 */
package com.teltedor.model

data class HotFenceInfo(
    val startFenceId: String?,
    val startFenceName: String?,
    val startShape: String?,
    val startSitePoint: String?,
    val endFenceId: String?,
    val endFenceName: String?,
    val endShape: String?,
    val endSitePoint: String?
)
