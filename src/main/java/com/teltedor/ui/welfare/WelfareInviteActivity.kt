/*
 * Invitation screen: on start it requests the WeChat share data and the invitation rules. Its two
 * buttons open the fans list or the face-to-face code screen with a left slide. The share button
 * gets its click listener only after the share data arrives: the success listener on success, or
 * the error listener on failure. Each new result replaces the previous listener.
 */
package com.teltedor.ui.welfare

import android.os.Bundle
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.ActivityWelfareInviteBinding
import com.teltedor.ext.initToolbar
import com.teltedor.viewmodel.RewardViewModel
import org.jetbrains.anko.startActivity

class WelfareInviteActivity : AppActivity<ActivityWelfareInviteBinding, RewardViewModel>() {

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, "邀请新用户")
        viewModel.invitationWeChatShare()
        viewModel.getUserRule()
        binding.btnReward.notFastClick {
            startActivity<MyFansActivity>()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
        binding.btnCode.notFastClick {
            startActivity<WelfareFaceCodeActivity>()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

    }

    override fun observerData() {
        /**
         * 邀请用户分享
         */
        viewModel.run {
            invitationWeChatShareInfo.observe(this@WelfareInviteActivity) {
                this@WelfareInviteActivity.parseState(it, {
                    binding.btnShare.notFastClick(shareClickListener(it))
                }, {
                    binding.btnShare.notFastClick(this@WelfareInviteActivity.errorShareClickListener(it))
                })
            }
            /**
             * 邀请说明
             */
            getUserRuleInfo.observe(this@WelfareInviteActivity) {
                // No error handler is passed here; only the success handler for the rules result.
                this@WelfareInviteActivity.parseState(it, this@WelfareInviteActivity.userRuleSuccessHandler())
            }
        }
    }

}
