/*
 * Reads the installed version name; returns an empty string when the package has none.
 */
package com.teltedor.common.utils

import android.content.Context

object AppConfigUtils {
    fun appVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
