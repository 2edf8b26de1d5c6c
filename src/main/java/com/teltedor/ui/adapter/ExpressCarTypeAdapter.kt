/*
 * Shows express car types with price, image and name. A row counts as checked through its
 * isChecked flag, which either setPosition or the caller sets, and checked rows show the
 * background and the check icon.
 */
package com.teltedor.ui.adapter

import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.common.imageloader.load
import com.teltedor.model.ExpressCarInfo

/**
 * 快车车型
 * showEstimate：显示预估明细; isMultiSelect：多选 (the caller toggles isChecked) or single select (setPosition)
 */
class ExpressCarTypeAdapter(
    list: MutableList<ExpressCarInfo>,
    private val showEstimate: Boolean,
    isMultiSelect: Boolean
) : BaseQuickAdapter<ExpressCarInfo, BaseViewHolder>(R.layout.item_car_info, list) {

    /**
     * Checked state per carTypeId, kept across price reloads.
     */
    val checkCarInfoMap = mutableMapOf<Int?, Boolean>()

    init {
        // Row taps and estimate taps both go through the child-click listener, so the caller tells
        // them apart by view id.
        addChildClickViewIds(R.id.item_root)
        addChildClickViewIds(R.id.btn_estimate)
    }

    /**
     * 单选: only the row at position stays checked.
     */
    fun setPosition(position: Int) {
        data.forEachIndexed { index, info -> info.isChecked = index == position }
        // Full refresh, because the row losing its check can be anywhere in the list.
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: ExpressCarInfo) {
        holder.setText(R.id.tv_fee, item.price)
        holder.getView<ImageView>(R.id.iv_car_type).load(item.carImg)
        holder.setText(R.id.tv_name, item.carTypeName)
        // The estimate button is hidden for every row unless showEstimate was passed as true.
        holder.setGone(R.id.btn_estimate, !showEstimate)
        holder.setGone(R.id.iv_bg, !item.isChecked)
        holder.setImageResource(
            R.id.iv_check,
            if (item.isChecked) R.mipmap.ic_round_checked else R.mipmap.ic_round_unchecked
        )
    }
}
