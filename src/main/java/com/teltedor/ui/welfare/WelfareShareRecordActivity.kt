/*
 * Shows the user's reward order records in a list. needRefreshData asks RewardViewModel for the
 * share records. The observer on shareRecordInfo unwraps a successful response with parseState and
 * passes the list to setOrderRecords, which fills the RecyclerView adapter.
 */
package com.teltedor.ui.welfare

import android.os.Bundle
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.databinding.ActivityWelfareShareRecordBinding
import com.teltedor.ext.initToolbar
import com.teltedor.model.RewardOrderList
import com.teltedor.ui.adapter.OrderAwardAdapter
import com.teltedor.viewmodel.RewardViewModel

class WelfareShareRecordActivity : AppActivity<ActivityWelfareShareRecordBinding, RewardViewModel>() {

    /**
     * Stays null until the first successful response arrives.
     */
    private var orderAwardAdapter: OrderAwardAdapter?=null

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, "奖励订单记录")

    }

    override fun needRefreshData() {
        viewModel.shareRecord()
    }

    override fun observerData() {

           viewModel.shareRecordInfo.observe(this) {
               response ->
               parseState(response,{
                   setOrderRecords(it)
               },{})
           }
    }

     private fun setOrderRecords(userList:MutableList<RewardOrderList?>?){
         // The adapter and its empty view are set up only once, on the first response; later
         // refreshes just swap the data with setList.
         if (orderAwardAdapter == null) {
             orderAwardAdapter = OrderAwardAdapter(userList)
             // Child views are registered for clicks, but the handler does nothing with them.
             orderAwardAdapter?.setOnItemChildClickListener { _: BaseQuickAdapter<*, *>, view: View, _: Int ->


             }
             binding.rvReceived.adapter = orderAwardAdapter
             orderAwardAdapter?.setEmptyView(R.layout.item_empty_all)
         } else {
             orderAwardAdapter?.setList(userList)
         }
     }

}
