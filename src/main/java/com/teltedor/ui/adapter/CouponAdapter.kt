/*
 * Binds coupons to rows through shared text helpers that CouponDialogAdapter also uses; the use
 * button reports through the child-click listener.
 */
package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.ext.stampToYear
import com.teltedor.model.CouponListInfo

class CouponAdapter(list: ArrayList<CouponListInfo>) : BaseQuickAdapter<CouponListInfo, BaseViewHolder>(R.layout.item_coupon, list) {

    init {
        addChildClickViewIds(R.id.btn_use)
    }

    override fun convert(holder: BaseViewHolder, item: CouponListInfo) {
        holder.setText(R.id.tv_money, item.moneyText())
            .setText(R.id.tv_condition, item.conditionText())
            .setText(R.id.tv_title, item.ticketTitle)
            .setText(R.id.tv_content, item.ticketContent)
            .setText(R.id.tv_time, item.timeText())
    }
}

/**
 * Drops a zero fraction: 5.0 gives 5, while 5.5 stays 5.5.
 */
private fun Double.plain() = if (this % 1.0 == 0.0) toLong().toString() else toString()

// type "2" is a discount ("8.5" 折), any other type takes subtractMoney off.
internal fun CouponListInfo.moneyText() = if (type == "2") "${discount}折" else "¥${subtractMoney?.plain() ?: "0"}"

/**
 * A null or zero threshold means no minimum, so 100.0 gives 满100元可用 and 0.0 gives 无门槛; the !!
 * holds because the check ran first.
 */
internal fun CouponListInfo.conditionText() =
    if ((conditionMoney ?: 0.0) > 0) "满${conditionMoney!!.plain()}元可用" else "无门槛"

/**
 * Uses the start–end range only when both ends are set, otherwise falls back to overTime, showing
 * an empty date if that is null too.
 */
internal fun CouponListInfo.timeText() =
    if (start_time != null && end_time != null) "$start_time 至 $end_time" else "有效期至 ${overTime?.stampToYear() ?: ""}"
