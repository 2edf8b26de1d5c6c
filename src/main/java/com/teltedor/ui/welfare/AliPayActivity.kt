/*
 * Lets the user enter an Alipay account and real name and submits them through
 * RewardViewModel.updateUser as UpdateUserParams. Extras passed in the intent prefill both fields
 * and relabel the button. Once validation passes, the button shows progress, and the result comes
 * back through updateUserState, which observerData routes via parseState to onAlipayBound or
 * onAlipayBindError.
 */
package com.teltedor.ui.welfare

import android.os.Bundle
import android.widget.Toast
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.ext.textShowProgress
import com.teltedor.common.widget.progress.bindProgressButton
import com.teltedor.databinding.ActivityAlipayBinding
import com.teltedor.ext.initToolbar
import com.teltedor.model.params.UpdateUserParams
import com.teltedor.viewmodel.RewardViewModel

class AliPayActivity : AppActivity<ActivityAlipayBinding, RewardViewModel>() {
    /**
     * Read lazily when initialize first checks it, and null when the extra is absent.
     */
    private val alipayAccount: String? by lazy { intent?.getStringExtra("aliPayiDentity") }
    private val alipayName: String? by lazy { intent?.getStringExtra("aliPayiName") }
    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, "绑定支付宝")
        // Prefill happens only when an account extra exists. The name is set from its extra even
        // if that extra is null.
        if (alipayAccount.isNotNullAndEmpty()) {
            binding.etAlipay.setText(alipayAccount)
            binding.etName.setText(alipayName)
            binding.btnAdd.text = "重新绑定"
        }
        bindProgressButton(binding.btnAdd)
        binding.btnAdd.notFastClick {
            // These locals shadow the extra-backed properties, so the current field text is what
            // gets submitted.
            val alipayAccount = binding.etAlipay.text.toString()
            val alipayName = binding.etName.text.toString()
            // The checks run in order, so an empty account is reported before an empty name.
            // Whitespace-only input passes both checks.
            when {
                alipayAccount.isEmpty() -> {
                    Toast.makeText(this, "请输入支付宝账号", Toast.LENGTH_SHORT).show()
                    return@notFastClick
                }
                alipayName.isEmpty() ->{
                    Toast.makeText(this, "请输入真实姓名", Toast.LENGTH_SHORT).show()
                    return@notFastClick
                }
            }
            // Progress starts only after both checks pass.
            binding.btnAdd.textShowProgress()
            viewModel.updateUser(
                UpdateUserParams(
                    alipayUserId = alipayAccount, alipayRealName = alipayName
                )
            )
        }
    }

    override fun observerData() {
        viewModel.updateUserState.observe(this) {
            parseState(it, {
                onAlipayBound(this)
            }, {
                onAlipayBindError(this)
            })
        }
    }

}
