/*
 * Keyboard helpers based on the window's visible frame and the input method service.
 */
package com.teltedor.common.utils

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object SoftKeyBoardUtils {

    fun isSoftShowing(activity: Activity): Boolean {
        val rect = Rect()
        val decor = activity.window.decorView
        decor.getWindowVisibleDisplayFrame(rect)
        // The keyboard counts as shown when the hidden strip at the bottom is taller than a fifth
        // of the decor height; for example, decor 2000 and rect.bottom 1500 give 500 > 400.
        return decor.height - rect.bottom > decor.height / 5
    }

    fun hideSoftKeyboard(activity: Activity) {
        // Falls back to the decor view when nothing has focus, so a window token is still
        // available.
        val view = activity.currentFocus ?: activity.window.decorView
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun openKeyBoard(context: Context, et: EditText) {
        et.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(et, InputMethodManager.SHOW_IMPLICIT)
    }
}
