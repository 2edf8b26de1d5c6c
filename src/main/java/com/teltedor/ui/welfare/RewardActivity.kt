/*
 * Requests the invitation reward records on start and passes each state posted to
 * invitationSelectRecordInfo to parseState, with a RewardRecordSuccess built on this activity as
 * the success handler.
 */
package com.teltedor.ui.welfare

import android.os.Bundle
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.databinding.ActivityRewardRecordBinding
import com.teltedor.ext.initToolbar
import com.teltedor.ui.adapter.TaxiFareAdapter
import com.teltedor.viewmodel.RewardViewModel

class RewardActivity : AppActivity<ActivityRewardRecordBinding, RewardViewModel>() {

    lateinit var taxiFareAdapter: TaxiFareAdapter

    override fun initialize(savedInstanceState: Bundle?) {
        //导航按钮
        binding.layoutToolbar.toolbar.initToolbar(this, "奖励记录")
        // The answer arrives through invitationSelectRecordInfo, which observerData watches, not
        // as a return value.
        viewModel.invitationSelectRecord()
    }

    override fun observerData() {
        // This activity is the lifecycle owner, so updates follow its lifecycle.
        viewModel.invitationSelectRecordInfo.observe(this) {
            parseState(it, RewardRecordSuccess(this))
        }
    }

}
