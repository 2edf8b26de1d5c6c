/*
 * Acts as a hub screen: each of six buttons opens another welfare screen with the same transition
 * pair. needRefreshData gates the activity data on the current location's adCode. With no adCode,
 * it hides llActivity and shows LocationDialog. With an adCode, it shows llActivity and requests
 * page data. The observer in observerData maps that data onto the fee texts, the two text lines
 * and the withdrawal buttons.
 */
package com.teltedor.ui.welfare

import android.os.Bundle
import android.view.View
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.ActivityTaxiFareBinding
import com.teltedor.ext.initToolbar
import com.teltedor.ui.dialog.LocationDialog
import com.teltedor.viewmodel.RewardViewModel
import com.quabenix.map.manager.LocationManager
import org.jetbrains.anko.startActivity

class TaxiFareActivity : AppActivity<ActivityTaxiFareBinding, RewardViewModel>() {

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, "福利专区")
        binding.llShare.notFastClick {
            startActivity<WelfareInviteActivity>()
            // Every navigation below pairs its start with slide_in_left and slide_out_left, so all
            // six screens open with the same transition.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

        binding.btnShare.notFastClick {
            startActivity<AllPeopleShareActivity>()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

        binding.btnReward.notFastClick {
            startActivity<RewardActivity>()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

        binding.btnFans.notFastClick {
            startActivity<MyFansActivity>()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

        binding.btnWithdrawal.notFastClick {
            startActivity<WithdrawalActivity>()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

        binding.btnRule.notFastClick {
            startActivity<WelfareRuleActivity>()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }


    override fun needRefreshData() {
        // A null currLocation, a null adCode and an empty adCode all take this branch, because the
        // safe call yields null.
        if( LocationManager.instance.currLocation?.adCode.isNullOrEmpty()){
            binding.llActivity.visibility = View.GONE
            LocationDialog.newInstance().show(supportFragmentManager)
        } else {
            binding.llActivity.visibility = View.VISIBLE
            // Page data is only requested once an adCode exists, and its result reaches the UI
            // through invitationPageDataInfo.
            viewModel.invitationPageData()
        }
    }

    override fun observerData() {
        viewModel.invitationPageDataInfo.observe(this) {
            parseState(it, {
                // If the payload is null, every it?. read yields null, so the texts are cleared.
                binding.tvCashFee.text = it?.cashFee
                binding.tvFreezeFee.text = it?.freezeFee
                // A withdrawStatus of "1" shows btnWithdrawal and hides btnWithdrawalinfo. Any
                // other value, null included, does the reverse, so exactly one of the two is
                // visible.
                binding.btnWithdrawal.visibility = if(it?.withdrawStatus == "1") View.VISIBLE else View.GONE
                binding.btnWithdrawalinfo.visibility = if(it?.withdrawStatus == "1") View.GONE else View.VISIBLE
                binding.tvAline.text = it?.aline
                binding.tvBline.text = it?.bline
                binding.llOne.visibility =
                    if((it?.aline).isNotNullAndEmpty()) View.VISIBLE else View.GONE
                // An empty aline hides the whole activity block, while a null aline only affects
                // llOne.
                if(it?.aline == "")binding.llActivity.visibility = View.GONE
            })
        }
    }
}
