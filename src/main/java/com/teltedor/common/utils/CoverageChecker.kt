package com.teltedor.common.utils

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.teltedor.R

/**
 * Warns when the app has been covered or sent to the background: a pause that no resume or
 * create follows within the delay.
 */
class CoverageChecker private constructor(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private val notify = Runnable {
        Toast.makeText(context, context.getString(R.string.app_name) + "已进入后台运行", Toast.LENGTH_SHORT).show()
    }

    fun delayNotify(activity: Activity) {
        removeNotify()
        handler.postDelayed(notify, 1000)
    }

    fun removeNotify() {
        handler.removeCallbacks(notify)
    }

    companion object {
        private var instance: CoverageChecker? = null

        fun getInstance(context: Context): CoverageChecker =
            instance ?: CoverageChecker(context.applicationContext).also { instance = it }
    }
}
