package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.model.domain.ModuleInfo

class ModuleAdapter(list: MutableList<ModuleInfo>) :
    BaseQuickAdapter<ModuleInfo, BaseViewHolder>(R.layout.item_module, list) {

    override fun convert(holder: BaseViewHolder, item: ModuleInfo) {
        holder.setImageResource(R.id.iv_icon, item.icon)
        holder.setText(R.id.tv_title, item.title)
    }
}
