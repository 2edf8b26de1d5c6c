/*
 * Shows the friend list by building a fresh adapter from each result and attaching it to rvList.
 */
package com.teltedor.ui.welfare

import com.teltedor.R
import com.teltedor.model.RewardUserListInfo
import com.teltedor.ui.adapter.TaxiFareMyFriendAdapter

/**
 * 我的好友列表
 */
class InvitationFriendsSuccess(private val activity: MyFansActivity) : (List<RewardUserListInfo>) -> Unit {
    override fun invoke(list: List<RewardUserListInfo>) {
        activity.taxiFareAdapter = TaxiFareMyFriendAdapter(list.toMutableList())
        activity.binding.rvList.adapter = activity.taxiFareAdapter
        // An empty result shows item_empty_all instead of rows.
        activity.taxiFareAdapter.setEmptyView(R.layout.item_empty_all)
    }
}
