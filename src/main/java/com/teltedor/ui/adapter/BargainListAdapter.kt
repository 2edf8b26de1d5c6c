/*
 * Binds each bargain history entry to a row with the friend's avatar, nickname and the amount they
 * cut.
 */
package com.teltedor.ui.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.common.imageloader.load
import com.teltedor.model.BargainHistory

/**
 * 好友助力: the friends who cut the fare and how much each cut.
 */
class BargainListAdapter : BaseQuickAdapter<BargainHistory, BaseViewHolder>(R.layout.item_bargain) {

    override fun convert(holder: BaseViewHolder, item: BargainHistory) {
        holder.getView<ImageView>(R.id.iv_head).load(item.headUrl, true, R.mipmap.ic_avatar_male)
        holder.setText(R.id.tv_name, item.nickName)
        // Always shows two decimals: 3.5 shows 砍掉3.50元, and a null amount shows 砍掉0.00元.
        holder.setText(R.id.tv_money, "砍掉${"%.2f".format(item.bargainMoney ?: 0.0)}元")
    }
}
