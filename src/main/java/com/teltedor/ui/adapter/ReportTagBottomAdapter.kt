/*
 * Shows report problem types as tags, with at most one highlighted in blue, chosen through select.
 * The highlight is tied to a layout position, not to an item, so after the list changes it stays
 * at the same slot.
 */
package com.teltedor.ui.adapter

import android.graphics.Color
import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.model.ProblemType

import org.jetbrains.anko.backgroundResource

class ReportTagBottomAdapter(list: MutableList<ProblemType>?) :
    BaseQuickAdapter<ProblemType, BaseViewHolder>(R.layout.item_report_style, list) {

    /**
     * -1 matches no row, so nothing starts highlighted.
     */
    var pos = -1

    fun select(pos: Int): Int {
        this.pos = pos
        notifyDataSetChanged()
        // Returns the position just given, after every row has been rebound.
        return this.pos
    }

    override fun convert(holder: BaseViewHolder, item: ProblemType) {
        holder.setText(R.id.tv_content, item.typeText)

        if (holder.layoutPosition == pos) {
            holder.getView<View>(R.id.rl_item).backgroundResource = R.drawable.shape_round_5dp_1dp_blue
            holder.setTextColor(R.id.tv_content, Color.parseColor("#7798FF"))
        } else {
            holder.getView<View>(R.id.rl_item).backgroundResource = R.drawable.shape_round_5dp_1dp_black
            holder.setTextColor(R.id.tv_content, Color.parseColor("#333333"))
        }
    }
}
