/*
 * Shows address search results in two row layouts picked by each PoiInfo's item type: type 1 is a
 * row with a title and an address, and type 2 is a one-line sub-address row.
 */
package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.model.domain.PoiInfo

class SearchAddressAdapter :
    BaseMultiItemQuickAdapter<PoiInfo, BaseViewHolder>(null) {
    /**
     * Passing null to the base class starts the adapter with an empty list.
     */
    init {
        addItemType(1, R.layout.item_search_address)
        addItemType(2, R.layout.item_sub_address)
    }

    override fun convert(holder: BaseViewHolder, item: PoiInfo) {
        when (holder.itemViewType) {
            1 -> {
                holder.setText(R.id.tv_title, item.title)
                // District "X" and address "Y" give "X Y"; a null or empty district shows the
                // address alone.
                val address = if (item.district.isNullOrEmpty()) {
                    item.address
                } else {
                    "${item.district} ${item.address}"
                }
                holder.setText(R.id.tv_address, address)
            }
            2 -> {
                // Sub-address rows put the address, not the title, into the title view.
                holder.setText(R.id.tvTitle, item.address)
            }
        }
    }
}
