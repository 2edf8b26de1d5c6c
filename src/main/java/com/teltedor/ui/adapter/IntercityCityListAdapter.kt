/*
 * Lists cities by name and paints the row at selectedPosition white and all other rows light grey.
 */
package com.teltedor.ui.adapter

import android.graphics.Color

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.model.InterCityCityInfo

import org.jetbrains.anko.backgroundColor

/**
 * 选择城市列表的适配器
 */
class IntercityCityListAdapter(list: MutableList<InterCityCityInfo>?) :
    BaseQuickAdapter<InterCityCityInfo, BaseViewHolder>(R.layout.item_intercity_city, list) {

    /**
     * Index of the highlighted row, starting at the first one. Assigning it does not redraw
     * anything, so the host must notify the adapter afterwards.
     */
    var selectedPosition: Int = 0

    override fun convert(holder: BaseViewHolder, item: InterCityCityInfo) {
        holder.setText(R.id.tv_city, item.cityName)

        if (selectedPosition == getItemPosition(item)) {
            holder.itemView.backgroundColor = Color.parseColor("#FFFFFF")
        } else {
            holder.itemView.backgroundColor = Color.parseColor("#F2F2F2")
        }
    }
}
