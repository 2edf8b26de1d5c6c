/*
 * Safety-center screen that shows whether the emergency contact and real-name authentication are
 * set, and offers emergency and customer-service calls. needRefreshData requests security-center
 * data. observerData stores eType and realAuthType from the result and restyles the two buttons.
 * The contact and auth click handlers forward those stored values as the "type" extra, so the
 * target screens depend on a result having arrived first.
 */
package com.teltedor.ui.safety

import android.os.Bundle
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.callPhone
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.ActivitySafetyBinding
import com.teltedor.ext.isDialedNumber
import com.teltedor.ext.serviceTelPhone
import com.teltedor.viewmodel.SafetyViewModel
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.setTextColorResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import unnamed.insertAlarmRecord

class SafetyActivity : AppActivity<ActivitySafetyBinding,SafetyViewModel>() {
    /**
     * Both fields are null until the first successful safeCenterInfo result. A click before then
     * forwards null as "type".
     */
    private var eType : Int? = null
    private var realAuthType : Int? = null
    override fun initialize(savedInstanceState: Bundle?) {
        binding.btnUp.notFastClick (){
            onBackPressed()
        }
        binding.btnAuth.notFastClick {
            startActivity<AuthActivity>("type" to realAuthType)
            overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left)
        }
        binding.btnContact.notFastClick {
            startActivity<ContactsActivity>("type" to eType)
            overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left)
        }
        binding.btnPolice.onClick {
            // The alarm is recorded before the emergency number is dialed
            insertAlarmRecord()
            this@SafetyActivity.callPhone("110")
        }
        binding.btnService.notFastClick {
            // The callback dials only when isOk is true and the phone is non-null and passes
            // isDialedNumber. Otherwise it toasts the returned text, or the fallback message if
            // that text is null.
            serviceTelPhone(){
                isOk, phone ->
                if (isOk){
                    if (phone != null && phone.isDialedNumber()){
                        this@SafetyActivity.callPhone(phone)
                    }else toast(phone ?: "获取客服电话失败")
                }else toast(phone ?: "获取客服电话失败")

            }
        }
    }

    override fun needRefreshData() {
        // Both requests are made on each refresh, but only safeCenterInfo is observed in this
        // class.
        viewModel.securityCenter()
        viewModel.userInfo()
    }
    override fun observerData() {
        viewModel.safeCenterInfo.observe(this){
            parseState(it){
                eType = it?.eType
                realAuthType = it?.realAuthType
                // A value of 1 selects the theme color and the call-to-action label. Any other
                // value, including null, selects the muted color and the "already done" label. For
                // example, eType = 2 gives textBlackLight and "已设置".
                binding.btnContact.setTextColorResource(if ( it?.eType == 1) R.color.themeColor else R.color.textBlackLight)
                binding.btnContact.text = if ( it?.eType == 1) "去设置" else "已设置"
                // This applies the same rule to realAuthType: 1 means authentication is still
                // pending.
                binding.btnAuth.setTextColorResource(if ( it?.realAuthType == 1) R.color.themeColor else R.color.textBlackLight)
                binding.btnAuth.text = if ( it?.realAuthType == 1) "去认证" else "已认证"
            }
        }
    }

}
