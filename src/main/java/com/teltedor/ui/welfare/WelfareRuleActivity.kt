/*
 * Rules screen: it requests the rule descriptions on start and shows them in a list. Tapping a row
 * opens RuleActivity with that rule's title and text.
 */
package com.teltedor.ui.welfare

import android.os.Bundle
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.databinding.ActivityWelfareRuleBinding
import com.teltedor.ext.initToolbar
import com.teltedor.model.UserRule
import com.teltedor.ui.adapter.WelfareRuleAdapter
import com.teltedor.viewmodel.RewardViewModel
import org.jetbrains.anko.startActivity

class WelfareRuleActivity : AppActivity<ActivityWelfareRuleBinding, RewardViewModel>() {
    private var userAdapter: WelfareRuleAdapter? = null
    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, "规则说明")
        viewModel.getRuleDescribe()
    }

    override fun observerData() {
        /**
         * 奖励说明
         */
        viewModel.run {
            getRuleDescribeInfo.observe(this@WelfareRuleActivity) {
                this@WelfareRuleActivity.parseState(
                    it, { setRules(it) }, this@WelfareRuleActivity.ruleErrorHandler()
                )
            }
        }
    }

    private fun setRules(userList: List<UserRule>) {
        // The adapter is built on the first result and reused afterwards, so later results only
        // swap its list through setList. The let block returns Unit, never null, so the apply
        // branch runs only while userAdapter is null.
        userAdapter?.let {
            it.setList(userList)
        } ?: apply {
            val adapter = WelfareRuleAdapter(userList)
            // The listener reads adapter.data at tap time, so after a setList the tapped row maps
            // to the current list. The values are passed under the "title" and "content" extras.
            adapter.setOnItemClickListener { _, _, position ->
                startActivity<RuleActivity>(
                    "title" to adapter.data[position].agreementTitle,
                    "content" to adapter.data[position].agreementText
                )
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
            }
            userAdapter = adapter
            binding.rvReceived.adapter = userAdapter
        }
    }
}
