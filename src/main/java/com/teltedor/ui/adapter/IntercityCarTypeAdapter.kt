/*
 * Renders selectable car types for intercity booking, with one adapter-wide flag deciding which
 * fee every row shows. The host calls updateType to switch between chartered and carpool pricing.
 * The selected look comes from each item's isChecked, which this adapter only reads.
 */
package com.teltedor.ui.adapter

import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.common.imageloader.load
import com.teltedor.model.CarTypeInfo

class IntercityCarTypeAdapter(list: MutableList<CarTypeInfo>) : BaseQuickAdapter<CarTypeInfo, BaseViewHolder>(R.layout.item_car_info, list) {

    /**
     * true：选购整车 false：选购拼车
     */
    var isCharteredCar = false

    init {
        addChildClickViewIds(R.id.btn_estimate)
        // Both the estimate button and the whole row report taps through the child click listener.
        addChildClickViewIds(R.id.item_root)
    }

    fun updateType(isAll: Boolean) {
        isCharteredCar = isAll
        // Every row is rebound, so all fees switch to the new mode at once.
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: CarTypeInfo) {
        //拼车=carpoolFee   整车=allFee
        holder.setText(R.id.tv_fee, if (isCharteredCar) item.allFee else item.carpoolFee)
        holder.getView<ImageView>(R.id.iv_car_type).load(item.carImg)
        holder.setText(R.id.tv_name, item.carTypeName)
        holder.setGone(R.id.iv_bg, !item.isChecked)
        holder.setImageResource(
            R.id.iv_check,
            if (item.isChecked) R.mipmap.ic_round_checked else R.mipmap.ic_round_unchecked
        )
    }
}
