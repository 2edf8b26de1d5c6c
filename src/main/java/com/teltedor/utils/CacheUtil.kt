/*
 * Reports the app's cache usage as a readable size.
 */
package com.teltedor.utils

import android.content.Context
import android.text.format.Formatter
import java.io.File

object CacheUtil {
    fun getTotalCacheSize(context: Context): String =
        Formatter.formatFileSize(context, listOfNotNull(context.cacheDir, context.externalCacheDir).sumOf { it.size() })

    /**
     * Sums regular file lengths under the tree, including nested directories.
     */
    private fun File.size(): Long = walkTopDown().filter { it.isFile }.sumOf { it.length() }
}
