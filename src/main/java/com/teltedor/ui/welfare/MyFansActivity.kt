/*
 * Requests the invitation friend list on start and passes each state posted to
 * invitationMyFriendInfo to parseState, with an InvitationFriendsSuccess built on this activity as
 * the success handler.
 */
package com.teltedor.ui.welfare

import android.os.Bundle
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.databinding.ActivityMyFansBinding
import com.teltedor.ext.initToolbar
import com.teltedor.ui.adapter.TaxiFareMyFriendAdapter
import com.teltedor.viewmodel.RewardViewModel

class MyFansActivity : AppActivity<ActivityMyFansBinding, RewardViewModel>() {

    lateinit var taxiFareAdapter: TaxiFareMyFriendAdapter

    override fun initialize(savedInstanceState: Bundle?) {
        //导航按钮
        binding.layoutToolbar.toolbar.initToolbar(this, "我的好友")
        // The answer arrives through invitationMyFriendInfo, which observerData watches, not as a
        // return value.
        viewModel.invitationMyFriend()
    }

    override fun observerData() {
        // This activity is the lifecycle owner, so updates follow its lifecycle.
        viewModel.invitationMyFriendInfo.observe(this) {
            parseState(it, InvitationFriendsSuccess(this))
        }
    }
}
