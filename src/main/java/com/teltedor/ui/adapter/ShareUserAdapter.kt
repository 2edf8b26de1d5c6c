package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.ext.stampToDate
import com.teltedor.model.RewardOrderList

/**
 * 可分享的乘客订单
 */
open class ShareUserAdapter(list: MutableList<RewardOrderList>) : BaseQuickAdapter<RewardOrderList, BaseViewHolder>(
    R.layout.item_share_order, list) {

    init {
        addChildClickViewIds(R.id.tv_price)
    }

    override fun convert(holder: BaseViewHolder, item: RewardOrderList) {
        holder.setText(R.id.tv_time, item.createTime?.stampToDate())
        holder.setText(R.id.tv_start, item.startCityName + "·" + item.startLocation)
        holder.setText(R.id.tv_end, item.endCityName + "·" + item.endLocation)
        holder.setText(R.id.tv_reward, "奖励${item.rewardFee}元")
    }
}
