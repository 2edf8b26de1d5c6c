/*
 * Three list adapters for the charter pickers, all inflating item_charter_popup and writing one
 * string into tv_name: the car type name, the city name, or the sort label itself.
 */
package com.teltedor.ui.popup

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.model.CharterCarTypeInfo
import com.teltedor.model.CharterCityInfo

class CharterCarTypeAdapter : BaseQuickAdapter<CharterCarTypeInfo, BaseViewHolder>(R.layout.item_charter_popup) {
    override fun convert(holder: BaseViewHolder, item: CharterCarTypeInfo) {
        holder.setText(R.id.tv_name, item.carTypeName)
    }
}

class CharterCityAdapter : BaseQuickAdapter<CharterCityInfo, BaseViewHolder>(R.layout.item_charter_popup) {
    override fun convert(holder: BaseViewHolder, item: CharterCityInfo) {
        holder.setText(R.id.tv_name, item.cityName)
    }
}

/**
 * Items are the sort labels, whose text onSortChildItem maps to a sort code.
 */
class CharterSortAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_charter_popup) {
    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.tv_name, item)
    }
}
