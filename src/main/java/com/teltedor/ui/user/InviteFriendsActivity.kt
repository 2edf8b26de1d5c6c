/*
 * Shows the invite-friends screen backed by HitchViewModel. initialize creates an empty reward
 * list adapter, binds the coupon link and requests the user's sharing info. needRefreshData
 * requests the invitation rewards for the current location's ad code. observerData waits for both
 * LiveData results: the sharing info sets up the share button, and a non-empty reward list fills
 * the adapter.
 */
package com.teltedor.ui.user

import android.os.Bundle
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.ActivityInviteFriendsrBinding
import com.teltedor.ext.initToolbar
import com.teltedor.ui.adapter.InvitationRewardListAdapter
import com.teltedor.ui.wallet.CouponActivity
import com.teltedor.ui.welfare.shareClickListener
import com.teltedor.viewmodel.HitchViewModel
import com.quabenix.map.manager.LocationManager
import org.jetbrains.anko.startActivity

class InviteFriendsActivity : AppActivity<ActivityInviteFriendsrBinding, HitchViewModel>() {

    /**
     * Created in initInvitationRewardList during initialize; the observer reaches it through a
     * safe call.
     */
    var invitationRewardListAdapter: InvitationRewardListAdapter? = null


    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, "邀请好友")
        initInvitationRewardList()
       //查看现金券
        binding.tvSee.notFastClick{
            startActivity<CouponActivity>()
            overridePendingTransition(
                R.anim.slide_in_left,
                R.anim.slide_out_left
            )
        }
        viewModel.getUserSharing()
    }

    private fun initInvitationRewardList() {
        invitationRewardListAdapter = InvitationRewardListAdapter(arrayListOf())
        invitationRewardListAdapter!!.setOnItemChildClickListener { adapter, view, position ->
        }

        binding.rvInvite.adapter = invitationRewardListAdapter

    }

    override fun needRefreshData() {
        val location = LocationManager.instance.currLocation
        // With no current location or no adCode, toString on the null gives the text "null", and
        // that text is sent as the ad code.
        viewModel.getUserInvitation(location?.adCode.toString())
    }

    override fun observerData() {
        viewModel.getUserSharingInfo.observe(this) {
            parseState(it, {
                // The share button gets its listener here only after sharing info arrives, so the
                // handler is built from the loaded data.
                binding.btnShare.notFastClick(shareClickListener(it))
            })
        }
        viewModel.getUserInvitationInfo.observe(this) {
            parseState(it, {
                // A null or empty result skips setList, so any rows already in the adapter stay as
                // they were.
                if (!it.isNullOrEmpty()){
                    invitationRewardListAdapter?.setList(it)
                }
            })
        }

    }
}
