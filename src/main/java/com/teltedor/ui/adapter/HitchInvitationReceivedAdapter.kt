package com.teltedor.ui.adapter

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.model.OrderListInfo

/**
 * 收到的邀请: the rows of HitchInvitationRecordAdapter plus 拒绝/接受, shown while the invitation is pending.
 */
class HitchInvitationReceivedAdapter(list: List<OrderListInfo>?) :
    HitchInvitationRecordAdapter(list, R.layout.item_hitch_invitation_received) {

    init {
        addChildClickViewIds(R.id.btn_refuse, R.id.btn_accept)
    }

    override fun convert(holder: BaseViewHolder, item: OrderListInfo) {
        super.convert(holder, item)
        holder.setGone(R.id.btn_refuse, item.inviteStatus != "0")
        holder.setGone(R.id.btn_accept, item.inviteStatus != "0")
    }
}
