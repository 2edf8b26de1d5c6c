/*
 * Detects the keyboard showing and hiding from changes in the window's visible height.
 */
package com.teltedor.common.utils

import android.app.Activity
import android.graphics.Rect

object SoftKeyBoardListener {

    interface OnSoftKeyBoardChangeListener {
        fun keyBoardShow(height: Int)
        fun keyBoardHide(height: Int)
    }

    fun setListener(activity: Activity, listener: OnSoftKeyBoardChangeListener) {
        val root = activity.window.decorView
        var visibleHeight = 0
        root.viewTreeObserver.addOnGlobalLayoutListener {
            val rect = Rect()
            root.getWindowVisibleDisplayFrame(rect)
            val height = rect.height()
            when {
                // The first layout only records the baseline height. For example, 1800 px then
                // 1000 px reports keyBoardShow(800), and going back to 1800 px reports
                // keyBoardHide(800). Changes of 200 px or less are ignored and do not move the
                // baseline.
                visibleHeight == 0 -> visibleHeight = height
                visibleHeight - height > 200 -> listener.keyBoardShow(visibleHeight - height).also { visibleHeight = height }
                height - visibleHeight > 200 -> listener.keyBoardHide(height - visibleHeight).also { visibleHeight = height }
            }
        }
    }
}
