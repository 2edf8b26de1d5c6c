package com.teltedor.ui.adapter

import android.view.View
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.model.AirPortInfo
import com.teltedor.ui.adapter.provider.AirportNode
import com.teltedor.ui.adapter.provider.AirportTitleNode
import com.teltedor.ui.adapter.provider.AirportTitleProvider

/**
 * 分享城市列表：字母标题 + 城市名
 */
class WelfareAdapter(list: MutableList<BaseNode>) : BaseNodeAdapter(list) {

    private var listener: ((Int, AirPortInfo?) -> Unit)? = null

    init {
        addNodeProvider(AirportTitleProvider())
        addNodeProvider(CityProvider())
    }

    fun setOnAirportClickListener(listener: (position: Int, info: AirPortInfo?) -> Unit) {
        this.listener = listener
    }

    override fun getItemType(data: List<BaseNode>, position: Int): Int =
        if (data[position] is AirportTitleNode) 0 else 1

    private inner class CityProvider : BaseNodeProvider() {
        override val itemViewType: Int get() = 1
        override val layoutId: Int get() = R.layout.item_city_info

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            helper.setText(R.id.tv_region_name, (item as AirportNode).cityName)
            helper.setGone(R.id.iv_arrow, true)
        }

        override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
            listener?.invoke(position, (data as AirportNode).city)
        }
    }
}
