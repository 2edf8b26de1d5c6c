package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.model.OrderInfo

/**
 * 常用路线 (saved hitch routes); a tap on the row (cl_item) goes to the child-click listener.
 */
class CommonRouteAdapter(list: MutableList<OrderInfo>) :
    BaseQuickAdapter<OrderInfo, BaseViewHolder>(R.layout.item_route_collect, list) {

    init {
        addChildClickViewIds(R.id.cl_item)
    }

    override fun convert(holder: BaseViewHolder, item: OrderInfo) {
        holder.setText(R.id.tv_start, item.startCityName + "·" + item.startLocation)
        holder.setText(R.id.tv_end, item.endCityName + "·" + item.endLocation)
        // Routes are not deleted from the home tab.
        holder.setGone(R.id.iv_del, true)
    }
}
