package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.model.domain.RouteCity

/**
 * 城市搜索结果
 */
class SearchCityAdapter : BaseQuickAdapter<RouteCity, BaseViewHolder>(R.layout.item_search_city) {

    override fun convert(holder: BaseViewHolder, item: RouteCity) {
        holder.setText(R.id.tv_city, item.city)
    }
}
