package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.ext.stampToDate
import com.teltedor.model.InvoiceInfo

class InvoiceOrderAdapter(list: ArrayList<InvoiceInfo>, private val selectable: Boolean = true) :
    BaseQuickAdapter<InvoiceInfo, BaseViewHolder>(R.layout.item_invoice_order, list) {

    override fun convert(holder: BaseViewHolder, item: InvoiceInfo) {
        holder.setGone(R.id.iv_check, !selectable)
            .setImageResource(R.id.iv_check, if (item.isChecked) R.mipmap.ic_round_checked else R.mipmap.ic_round_unchecked)
            .setText(R.id.tv_type, item.orderType)
            .setText(R.id.tv_price, "%.2f元".format(item.payFee))
            .setText(R.id.tv_time, item.startPretime?.stampToDate())
            .setText(R.id.tv_start, "${item.startCityName ?: ""}·${item.startLocation ?: ""}")
            .setText(R.id.tv_end, "${item.endCityName ?: ""}·${item.endLocation ?: ""}")
    }
}
