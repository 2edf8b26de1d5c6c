// Working replacement for MagicIndicator (not served): the adapter of a CommonNavigator and the title and
// indicator views it supplies.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs

import android.content.Context
import android.view.View

abstract class CommonNavigatorAdapter {
    internal var onChanged: (() -> Unit)? = null

    abstract fun getCount(): Int
    abstract fun getTitleView(context: Context, index: Int): IPagerTitleView
    abstract fun getIndicator(context: Context): IPagerIndicator?

    fun notifyDataSetChanged() {
        onChanged?.invoke()
    }
}

/** A tab title; implementations are Views. */
interface IPagerTitleView {
    fun onSelected(index: Int, totalCount: Int)
    fun onDeselected(index: Int, totalCount: Int)
}

/** The selection mark drawn under the titles; implementations are Views. */
interface IPagerIndicator {
    fun onPositionDataProvide(titleViews: List<View>)
    fun onPageSelected(position: Int, smooth: Boolean)
}
