/*
 * Lets the user withdraw reward cash to a bound Alipay account. needRefreshData fetches the
 * account, the available cash and the public withdrawal limits. Their observers fill in the
 * account fields, the balance and the min/max bounds that the withdraw button checks against. A
 * text watcher keeps the amount field to a decimal with at most two digits after the point. A
 * valid click puts the amount into the shared AliPayInfo and sends it through withdrawToAlipay,
 * whose observer closes the screen on success.
 */
package com.teltedor.ui.welfare

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.ext.textHideProgress
import com.teltedor.common.ext.textShowProgress
import com.teltedor.common.widget.progress.bindProgressButton
import com.teltedor.databinding.ActivityWithdrawBinding
import com.teltedor.ext.initToolbar
import com.teltedor.model.params.AliPayInfo
import com.teltedor.viewmodel.RewardViewModel
import org.jetbrains.anko.startActivity

class WithdrawalActivity : AppActivity<ActivityWithdrawBinding, RewardViewModel>() {

    private var alipayAccount: String?=null
    private var alipayName: String?=null

    /**
     * These stay at 0.0 until getPublicSettingInfo delivers them, so any positive amount fails the
     * maximum check before then.
     */
    var minAmount:Double=0.0
    var maxAmount:Double=0.0
    var allAmount:String=0.0.toString()
    /**
     * This one object is reused: the invitation observer fills in the account fields, and the
     * click fills in the amount.
     */
    private val param= AliPayInfo()

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, "提现")

        //提现账户
        binding.btnAlipay.notFastClick {
            startActivity<AliPayActivity>(
                   "aliPayiDentity" to alipayAccount,
                   "aliPayiName" to alipayName
            )
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

        //过滤小数点后2位
        binding.etAmount.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().contains(".")) {
                    // Example: for "12.345" the point is at index 2, and 6 - 1 - 2 = 3 digits
                    // follow it, so the text is cut to "12.34".
                    if (s.toString().length - 1 - s.toString().indexOf(".") > 2) {
                        val a=  s.toString().subSequence(0,s.toString().indexOf(".") + 3)
                        // setText fires this watcher again, but the shortened text passes every
                        // check, so the recursion stops there.
                        binding.etAmount.setText(a)
                        binding.etAmount.setSelection(a.length)
                    }
                }
                // substring(0) is the whole trimmed text, so this matches only when the field is
                // exactly "."; it becomes "0." with the cursor after the point.
                if (s.toString().trim().substring(0) == ".") {
                    binding.etAmount.setText("0$s")
                    binding.etAmount.setSelection(2)
                }
                // This drops leading zeros. "05" is cut back to "0", while "0.5" is kept because
                // its second character is the point.
                if (s.toString().startsWith("0") && s.toString().trim().length > 1) {
                    val a= s.toString().substring(1, 2)
                    if (a != ".") {
                        binding.etAmount.setText(s?.subSequence(0,1))
                        binding.etAmount.setSelection(1)
                    }
                }

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })



        bindProgressButton(binding.btnWithdrawal)
        // The checks run in this order: a bound account, a non-empty amount, no more than the
        // balance, then the minimum and the maximum. Only the first failure is shown.
        binding.btnWithdrawal.notFastClick {
            val amount=binding.etAmount.text.toString()
            if (alipayAccount==null){
                Toast.makeText(this,"请绑定支付宝帐号",Toast.LENGTH_SHORT).show()
            }
           else if (amount.isEmpty()){
                Toast.makeText(this,"提现金额不可为空",Toast.LENGTH_SHORT).show()
            }else if (amount.toDouble()>allAmount.toDouble()) {
                Toast.makeText(this,"账户余额不足",Toast.LENGTH_SHORT).show()
            }else if (amount.toDouble()<minAmount) {
                Toast.makeText(this,"最小提现金额$minAmount",Toast.LENGTH_SHORT).show()
            }else  if (amount.toDouble()>maxAmount) {
                Toast.makeText(this,"最大提现金额$maxAmount",Toast.LENGTH_SHORT).show()
            }else{
                // The progress shown here is hidden in the withdrawToAlipayState observer once a
                // response arrives.
                binding.btnWithdrawal.textShowProgress()
                param.withdrawAmount=amount
                viewModel.withdrawToAlipay(param)
            }
        }
    }

    override fun needRefreshData() {
        viewModel.invitationPageData()
        viewModel.getPublicSetting()
    }

    override fun observerData() {

        viewModel.invitationPageDataInfo.observe(this) {
                response ->
            parseState(response, {
                this.alipayAccount=it?.alipayNum
                alipayName=it?.alipayName
                param.accountName=alipayName
                param.aliPayiDentity=alipayAccount
                if (alipayAccount!=null){
                    binding.tvAlipay.text=alipayAccount
                }
                allAmount=it?.cashFee.toString()
                binding.tvAll.text="本次可提现金额"+it?.cashFee+"元，"
                // The "all" button is re-registered on every response, so it always fills in the
                // latest cashFee.
                binding.btnAll.notFastClick { _ ->
                    binding.etAmount.setText(it?.cashFee.toString())
                }
            })
        }



        viewModel.getPublicSettingInfo.observe(this) { response ->

            parseState(response, {
                minAmount = it?.withdrawMinFee!!
                maxAmount = it?.dataExt!!
            }, {})

        }

        viewModel.withdrawToAlipayState.observe(this) { response ->

            parseState(response, {
                showMessage("提现成功")
                finish()
            }, {})
            // This sits outside parseState, so the button's progress is hidden whether the request
            // succeeds or fails.
            binding.btnWithdrawal.textHideProgress()
        }
    }
}
