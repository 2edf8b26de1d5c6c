package com.teltedor.widget

import android.content.Context
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

/**
 * A tab title that grows to full size when selected and shrinks to [minScale] otherwise, fading its colour.
 */
class ScaleTransitionPagerTitleView(context: Context, private val minScale: Float) : ColorTransitionPagerTitleView(context) {

    override fun onSelected(index: Int, totalCount: Int) {
        super.onSelected(index, totalCount)
        animate().scaleX(1f).scaleY(1f).setDuration(200).start()
    }

    override fun onDeselected(index: Int, totalCount: Int) {
        super.onDeselected(index, totalCount)
        animate().scaleX(minScale).scaleY(minScale).setDuration(200).start()
    }
}
