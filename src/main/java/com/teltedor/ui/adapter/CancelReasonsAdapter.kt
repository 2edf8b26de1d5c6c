/*
 * Shows cancel reasons as a single-choice list and keeps the chosen reason in selectedReason for
 * the caller to read.
 */
package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.model.CancelReason

class CancelReasonsAdapter : BaseQuickAdapter<CancelReason, BaseViewHolder>(R.layout.item_cancel_reason) {

    var selectedReason: CancelReason? = null

    init {
        setOnItemClickListener { _, _, position ->
            selectedReason = data[position]
            // A full refresh is needed because the row that was checked before must also redraw as
            // unchecked.
            notifyDataSetChanged()
        }
    }

    override fun convert(holder: BaseViewHolder, item: CancelReason) {
        // Matching uses equals, so a reason counts as checked if it equals the stored one.
        holder.setText(R.id.tv_reason, item.reason)
            .setImageResource(R.id.iv_check, if (item == selectedReason) R.mipmap.ic_round_checked else R.mipmap.ic_round_unchecked)
    }
}
