package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R

/**
 * Banner cards of the express tab; the items are placeholders, so each card shows the placeholder
 * image.
 */
class HomeBannerAdapter(list: MutableList<String>) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_home_banner, list) {

    init {
        addChildClickViewIds(R.id.iv_banner)
    }

    override fun convert(holder: BaseViewHolder, item: String) {}
}
