/*
 * Renders intercity car types with a name, an image and the item's carTypeFee. Taps on the
 * estimate button and on the row go to the host's child click listener. updateType stores the
 * chartered flag and rebinds every row.
 */
package com.teltedor.ui.adapter

import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.common.imageloader.load
import com.teltedor.model.ExpressCarInfo

/**
 * With no argument, the adapter starts from a new empty list.
 */
class IntercityCarTypesAdapter(list: MutableList<ExpressCarInfo> = mutableListOf()) :
    BaseQuickAdapter<ExpressCarInfo, BaseViewHolder>(R.layout.item_intercity_cars, list) {

    /**
     * true：选购整车 false：选购拼车
     */
    var isCharteredCar = false

    init {
        addChildClickViewIds(R.id.btn_estimate)
        addChildClickViewIds(R.id.item_root)
    }

    fun updateType(isAll: Boolean) {
        isCharteredCar = isAll
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: ExpressCarInfo) {
        holder.setText(R.id.tv_fee, item.carTypeFee)
        holder.getView<ImageView>(R.id.iv_car_type).load(item.carImg)
        holder.setText(R.id.tv_name, item.carTypeName)
    }
}
