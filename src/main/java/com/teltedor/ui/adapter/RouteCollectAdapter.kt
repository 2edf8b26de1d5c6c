/*
 * Shows a list of OrderInfo routes, each row holding the start and end place; taps on the delete
 * icon and on the whole row go to the adapter's child-click listener.
 */
package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.model.OrderInfo

class RouteCollectAdapter(var list: MutableList<OrderInfo>) :
    BaseQuickAdapter<OrderInfo, BaseViewHolder>(
        R.layout.item_route_collect, list
    ) {

    init {
        addChildClickViewIds(R.id.iv_del)
        addChildClickViewIds(R.id.cl_item)
    }

    override fun convert(holder: BaseViewHolder, item: OrderInfo) {
        // City "A" and location "B" give the text "A·B".
        holder.setText(R.id.tv_start, item.startCityName + "·" + item.startLocation)
        holder.setText(R.id.tv_end, item.endCityName + "·" + item.endLocation)
    }

}
