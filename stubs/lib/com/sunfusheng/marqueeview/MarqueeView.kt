// Working replacement for MarqueeView (com.sunfusheng.marqueeview, not served): a ViewFlipper that shows the
// given texts one line at a time, flipping every three seconds.
package com.sunfusheng.marqueeview

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import android.widget.ViewFlipper

class MarqueeView(context: Context, attrs: AttributeSet?) : ViewFlipper(context, attrs) {
    init {
        flipInterval = 3000
    }

    fun startWithList(notices: List<CharSequence>) {
        stopFlipping()
        removeAllViews()
        for (notice in notices) {
            addView(TextView(context).apply {
                text = notice
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER_VERTICAL
            })
        }
        if (notices.size > 1) startFlipping()
    }
}
