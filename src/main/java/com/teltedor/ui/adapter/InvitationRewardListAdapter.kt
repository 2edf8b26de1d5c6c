package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.ext.stampToDate
import com.teltedor.model.RewardRecord

/**
 * 邀请奖励
 */
class InvitationRewardListAdapter(list: MutableList<RewardRecord>?) :
    BaseQuickAdapter<RewardRecord, BaseViewHolder>(R.layout.item_invitation_reward, list) {

    override fun convert(holder: BaseViewHolder, item: RewardRecord) {
        holder.setText(R.id.tv_phone, item.title)
        holder.setText(R.id.tv_time, (item.createTime ?: 0L).stampToDate())
        holder.setText(R.id.tv_reward, "+${item.rewardFee}元")
    }
}
