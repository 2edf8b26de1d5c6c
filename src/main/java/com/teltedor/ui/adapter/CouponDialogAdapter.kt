/*
 * Shows coupons in a dialog list with the same money, condition and time text as CouponAdapter,
 * but without the content text or a use button.
 */
package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.model.CouponListInfo

class CouponDialogAdapter(list: ArrayList<CouponListInfo>?) : BaseQuickAdapter<CouponListInfo, BaseViewHolder>(R.layout.item_coupon_dialog, list) {

    override fun convert(holder: BaseViewHolder, item: CouponListInfo) {
        holder.setText(R.id.tv_money, item.moneyText())
            .setText(R.id.tv_condition, item.conditionText())
            .setText(R.id.tv_title, item.ticketTitle)
            .setText(R.id.tv_time, item.timeText())
    }
}
