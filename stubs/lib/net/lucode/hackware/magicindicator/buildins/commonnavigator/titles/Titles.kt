// Working replacement for MagicIndicator (not served): text tab titles showing the selected or normal colour.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles

import android.animation.ValueAnimator
import android.content.Context
import android.view.Gravity
import android.widget.TextView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView

open class SimplePagerTitleView(context: Context) : TextView(context), IPagerTitleView {
    var selectedColor = 0
    var normalColor = 0

    init {
        gravity = Gravity.CENTER
        isSingleLine = true
        val padding = (10 * resources.displayMetrics.density).toInt()
        setPadding(padding, 0, padding, 0)
    }

    override fun onSelected(index: Int, totalCount: Int) = setTextColor(selectedColor)

    override fun onDeselected(index: Int, totalCount: Int) = setTextColor(normalColor)
}

/** Fades the text colour between normal and selected. */
open class ColorTransitionPagerTitleView(context: Context) : SimplePagerTitleView(context) {
    private var fade: ValueAnimator? = null

    /**
     * Fades on a 200 ms animator. The library leaves onSelected empty and blends the colour by
     * scroll fraction in onEnter and onLeave.
     */
    override fun onSelected(index: Int, totalCount: Int) = fadeTo(selectedColor)

    override fun onDeselected(index: Int, totalCount: Int) = fadeTo(normalColor)

    private fun fadeTo(color: Int) {
        fade?.cancel()
        fade = ValueAnimator.ofArgb(currentTextColor, color).apply {
            duration = 200
            addUpdateListener { setTextColor(it.animatedValue as Int) }
            start()
        }
    }
}
