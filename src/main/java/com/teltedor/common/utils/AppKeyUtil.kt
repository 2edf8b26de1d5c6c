package com.teltedor.common.utils

import android.content.Context
import android.content.pm.PackageManager

object AppKeyUtil {
    /** The WeChat app id, from the manifest meta-data "WX_APP_ID". */
    fun wxAppId(context: Context): String =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("WX_APP_ID") ?: ""
}
