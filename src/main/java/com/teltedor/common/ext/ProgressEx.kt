package com.teltedor.common.ext

import android.widget.TextView
import com.teltedor.common.widget.progress.hideProgress
import com.teltedor.common.widget.progress.showProgress

/** Shows a spinner in place of the button text and disables the button until textHideProgress. */
fun TextView.textShowProgress() {
    showProgress()
    isEnabled = false
}

/** Restores the button text (if a spinner was showing) and enables the button. */
fun TextView.textHideProgress() {
    hideProgress()
    isEnabled = true
}
