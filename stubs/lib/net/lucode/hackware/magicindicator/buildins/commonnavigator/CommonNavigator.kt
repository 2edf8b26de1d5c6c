// Working replacement for MagicIndicator (not served): a horizontally scrolling tab strip that lays out the
// adapter's title views with its indicator over them and selects one.
package net.lucode.hackware.magicindicator.buildins.commonnavigator

import android.content.Context
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import net.lucode.hackware.magicindicator.abs.IPagerNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView

class CommonNavigator(ctx: Context?) : FrameLayout(ctx!!), IPagerNavigator {
    private var mAdapter: CommonNavigatorAdapter? = null
    /**
     * Reading this before an adapter is set throws here. The library's getAdapter returns null
     * instead.
     */
    var adapter: CommonNavigatorAdapter
        get() = mAdapter!!
        set(value) {
            mAdapter?.onChanged = null
            mAdapter = value
            value.onChanged = { notifyDataSetChanged() }
            if (attached) notifyDataSetChanged()
        }

    private val scrollView = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false; isFillViewport = true }
    private val content = FrameLayout(context)
    private val titles = LinearLayout(context)
    private var indicator: IPagerIndicator? = null
    private var attached = false
    private var selected = 0

    init {
        content.addView(titles, LayoutParams(WRAP_CONTENT, MATCH_PARENT))
        scrollView.addView(content, LayoutParams(WRAP_CONTENT, MATCH_PARENT))
        addView(scrollView, LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    override fun onAttachToMagicIndicator() {
        attached = true
        notifyDataSetChanged()
    }

    override fun notifyDataSetChanged() {
        val adapter = mAdapter ?: return
        titles.removeAllViews()
        (indicator as? View)?.let { content.removeView(it) }
        val count = adapter.getCount()
        for (i in 0 until count) {
            titles.addView(adapter.getTitleView(context, i) as View, LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
        }
        indicator = adapter.getIndicator(context)
        (indicator as? View)?.let { content.addView(it, LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        indicator?.onPositionDataProvide((0 until count).map { titles.getChildAt(it) })
        if (selected >= count) selected = 0
        onPageSelected(selected, false)
    }

    override fun onPageSelected(position: Int, smooth: Boolean) {
        selected = position
        val count = titles.childCount
        // Each call notifies every title, including ones whose state did not change. The library
        // only tells titles whose selection state changes.
        for (i in 0 until count) {
            val title = titles.getChildAt(i) as IPagerTitleView
            if (i == position) title.onSelected(i, count) else title.onDeselected(i, count)
        }
        indicator?.onPageSelected(position, smooth)
        titles.getChildAt(position)?.let { v ->
            scrollView.post {
                val x = v.left + v.width / 2 - scrollView.width / 2
                if (smooth) scrollView.smoothScrollTo(x, 0) else scrollView.scrollTo(x, 0)
            }
        }
    }
}
