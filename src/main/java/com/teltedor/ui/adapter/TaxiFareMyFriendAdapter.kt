/*
 * Lists invited users; each row shows a fixed prefix with the last four digits of the phone, and
 * the superior-ID update time formatted as a date.
 */
package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.ext.stampToYear
import com.teltedor.ext.toSubLast4
import com.teltedor.model.RewardUserListInfo

class TaxiFareMyFriendAdapter(list: MutableList<RewardUserListInfo>?) : BaseQuickAdapter<RewardUserListInfo, BaseViewHolder>(
    R.layout.item_taxi_fare_friend_list, list){

    override fun convert(holder: BaseViewHolder, item: RewardUserListInfo) {
        holder.setText(R.id.tv_phone,"尾号"+item.phone?.toSubLast4())
        // With no update time, the stamp 0L is formatted instead of leaving the field blank.
        holder.setText(R.id.tv_time,(item.superiorIdUpdateTime?.toLong() ?: 0L).stampToYear())


    }
}
