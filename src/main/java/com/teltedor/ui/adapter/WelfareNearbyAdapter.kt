package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.model.AirPortInfo

class WelfareNearbyAdapter : BaseQuickAdapter<AirPortInfo, BaseViewHolder>(R.layout.item_airport_nearby) {

    override fun convert(holder: BaseViewHolder, item: AirPortInfo) {
        holder.setText(R.id.tv_name, item.cityName)
    }
}
