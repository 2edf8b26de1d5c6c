package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.model.UserRule

class WelfareRuleAdapter(list: List<UserRule>) : BaseQuickAdapter<UserRule, BaseViewHolder>(
    R.layout.item_welfare_rule, list.toMutableList()) {

    override fun convert(holder: BaseViewHolder, item: UserRule) {
        holder.setText(R.id.tv_title, item.agreementTitle)
    }
}
