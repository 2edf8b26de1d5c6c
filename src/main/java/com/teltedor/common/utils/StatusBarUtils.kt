/*
 * Call with(activity), then statusBarLightMode() if needed, then init(). Light mode takes effect
 * only if it is set before init, because init reads the flag once.
 */
package com.teltedor.common.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.WindowManager

/** Transparent status bar over the content, optionally with dark icons. */
class StatusBarUtils private constructor(private val activity: Activity) {
    private var lightMode = false

    fun statusBarLightMode() = apply { lightMode = true }

    fun init() {
        val window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        // The layout flags let content draw under the now transparent status bar; LIGHT_STATUS_BAR
        // switches the bar to dark icons.
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (lightMode) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.decorView.systemUiVisibility = flags
    }

    companion object {
        fun with(activity: Activity) = StatusBarUtils(activity)

        fun getStatusBarHeight(context: Context): Int {
            // Looks up the system dimen by name and returns 0 when it does not exist.
            val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
        }
    }
}
