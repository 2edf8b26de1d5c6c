/*
 * Shows a city picker as a flat node list of letter TitleNodes and CityNodes. getItemType picks
 * one of two private providers, and only city rows report clicks, to the listener set by
 * setOnCityClickListener.
 */
package com.teltedor.ui.adapter

import android.view.View
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.ui.adapter.provider.CityNode
import com.teltedor.ui.adapter.provider.TitleNode

/**
 * 城市列表：字母标题 + 城市名
 */
class CityListAdapter(list: List<BaseNode>) : BaseNodeAdapter(list.toMutableList()) {

    private var listener: ((CityNode, Int) -> Unit)? = null

    init {
        addNodeProvider(TitleProvider())
        addNodeProvider(CityProvider())
    }

    fun setOnCityClickListener(listener: (node: CityNode, position: Int) -> Unit) {
        this.listener = listener
    }

    /**
     * These 0 and 1 values must equal the providers' itemViewType, or rows get the wrong layout.
     */
    override fun getItemType(data: List<BaseNode>, position: Int): Int =
        if (data[position] is TitleNode) 0 else 1

    private class TitleProvider : BaseNodeProvider() {
        override val itemViewType: Int get() = 0
        override val layoutId: Int get() = R.layout.item_letter_head

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            helper.setText(R.id.tv_letter, (item as TitleNode).title)
        }
    }

    /**
     * Inner so that onClick can reach the adapter's listener; TitleProvider needs no adapter state
     * and stays nested.
     */
    private inner class CityProvider : BaseNodeProvider() {
        override val itemViewType: Int get() = 1
        override val layoutId: Int get() = R.layout.item_city

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            helper.setText(R.id.tv_city, (item as CityNode).cityName)
        }

        override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
            // Every non-title node is routed here, so the list must hold only TitleNode and
            // CityNode for this cast to hold; with no listener set, the click is ignored.
            listener?.invoke(data as CityNode, position)
        }
    }
}
