/*
 * Device brand and model, as reported by Build.
 */
package com.teltedor.common.utils

import android.os.Build

object SystemUtil {
    fun getDeviceBrand(): String = Build.BRAND

    fun getSystemModel(): String = Build.MODEL
}
