/*
 * Shows Remarks as multi-select tags; the caller reads the choices back from each item's
 * isChecked.
 */
package com.teltedor.ui.adapter

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.model.domain.Remarks

/**
 * 多选标签: a tap toggles the item's isChecked.
 */
class ConditionalSelectorAdapter(list: ArrayList<Remarks>?) :
    BaseQuickAdapter<Remarks, BaseViewHolder>(R.layout.item_conditional_selector, list) {

    init {
        setOnItemClickListener { _, _, position ->
            data[position].isChecked = !data[position].isChecked
            // Only the tapped row changes, so a single-item refresh is enough.
            notifyItemChanged(position)
        }
    }

    override fun convert(holder: BaseViewHolder, item: Remarks) {
        holder.setText(R.id.tv_name, item.name)
        // Selection follows isChecked on recycled rows too, because convert sets it every time.
        holder.getView<TextView>(R.id.tv_name).isSelected = item.isChecked
    }
}
