/*
 * Shows reward records by wrapping each result in a new TaxiFareAdapter that replaces the previous
 * one on rvList.
 */
package com.teltedor.ui.welfare

import com.teltedor.R
import com.teltedor.model.RewardRecord
import com.teltedor.ui.adapter.TaxiFareAdapter

/**
 * 奖励记录列表
 */
class RewardRecordSuccess(private val activity: RewardActivity) : (List<RewardRecord>) -> Unit {
    override fun invoke(list: List<RewardRecord>) {
        // The list is copied into a mutable list the adapter can own.
        activity.taxiFareAdapter = TaxiFareAdapter(list.toMutableList())
        activity.binding.rvList.adapter = activity.taxiFareAdapter
        activity.taxiFareAdapter.setEmptyView(R.layout.item_empty_all)
    }
}
