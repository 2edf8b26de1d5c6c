/*
 * Shows each invoice request with its time, trip count and total, courier number and status. Taps
 * on the order link and on the row reach the child click listener.
 */
package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.model.InvoiceHistoryInfo

import java.util.Date

class InvoiceHistoryAdapter(list: MutableList<InvoiceHistoryInfo>) : BaseQuickAdapter<InvoiceHistoryInfo, BaseViewHolder>(R.layout.item_invoice_history, list) {

    init {
        addChildClickViewIds(R.id.tv_order)
        addChildClickViewIds(R.id.item_root)
    }

    override fun convert(holder: BaseViewHolder, item: InvoiceHistoryInfo) {
        // %tF %<tR formats the same Date twice, through <, giving year-month-day and then
        // hour:minute. A null or empty paperNum shows "-".
        holder.setText(R.id.tv_time, String.format("%tF %<tR", Date(item.createTime.toLong())))
            .setText(R.id.tv_price, String.format("%s个行程，共%s元", item.invoiceOrdernum, item.invoiceFee))
            .setText(R.id.tv_express, String.format("快递单号：%s", if (item.paperNum.isNullOrEmpty()) "-" else item.paperNum))
            .setText(
                R.id.tv_state,
                when (item.status) {
                    // Status codes other than 1, 2 and 3 leave the state text empty.
                    1 -> "开票中"
                    2 -> "已开票"
                    3 -> "已作废"
                    else -> ""
                }
            )
    }
}
