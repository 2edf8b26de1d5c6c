/*
 * Drives a phone-number login screen: the user types a number, ticks the agreement text and taps
 * the code button, which asks the shared LoginViewModel to check the number. The reply code from
 * authUserState picks the route: send a verification code and then open the code-entry screen,
 * open registration, or open the code-entry screen at once. The button shows progress from the tap
 * until a reply arrives. The sendType field carries the chosen send type into the code-entry
 * screen.
 */
package com.teltedor.ui.login

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import com.teltedor.R
import com.teltedor.common.base.fragment.BaseVBFragment
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.ext.textHideProgress
import com.teltedor.common.ext.textShowProgress
import com.teltedor.common.widget.progress.bindProgressButton
import com.teltedor.databinding.FragmentLoginBinding
import com.teltedor.ext.appNameFormat
import com.teltedor.ext.isMobile
import com.teltedor.ui.activity.BrowserActivity
import com.teltedor.ui.activity.H5Config
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.LoginViewModel
import org.jetbrains.anko.append

class LoginFragment : BaseVBFragment<FragmentLoginBinding>() {

    /**
     * Scoped to the host activity, so other fragments of that activity get the same instance and
     * its state.
     */
    private val viewModel: LoginViewModel by activityViewModels()

    /**
     * Starts at 1 and is set again when the check result arrives: 1 for the registered-user codes
     * and 2 for an unregistered user.
     */
    var sendType = 1

    override fun initialize(savedInstanceState: Bundle?) {

        binding.tvWelcome.text = appNameFormat(R.string.welcome_app)

        // Prefills a cached number and sets the button state by hand, because the text watcher is
        // added further down and would not see this setText.
        if (Caches.userPhone.isNotNullAndEmpty()) {
            binding.etPhone.setText(Caches.userPhone)
            binding.btnCode.isEnabled = binding.etPhone.text.toString().isMobile()
        }

        // 允许点击
        binding.tvProtocol.movementMethod = LinkMovementMethod.getInstance()
        //设置内容
        binding.tvProtocol.text = SpannableStringBuilder().apply {
            append("勾选即表示同意")
            // Both links drop the underline, use the same blue, and open an in-app browser page
            // with a title.
            append("《隐私协议》", object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                    ds.color = Color.parseColor("#0079F2")
                }

                override fun onClick(widget: View) {
                    BrowserActivity.open(
                        requireActivity(),
                        "https://cloud.app.example/#/pages/agreement/index?userType=2&agreementType=2&tenantId=3",
                        "隐私协议"
                    )
                }
            })
            append("《用户协议》", object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                    ds.color = Color.parseColor("#0079F2")
                }

                override fun onClick(widget: View) {
                    BrowserActivity.open(requireActivity(), H5Config.USER_H5, "用户协议")
                }
            })
        }
        // The back button closes the whole host activity, not only this fragment.
        binding.btnUp.notFastClick {
            mActivity.finish()
        }

        binding.etPhone.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The number is checked again on every edit, so the code button is enabled only
                // while the whole text passes isMobile.
                binding.btnCode.isEnabled = s.toString().isMobile()
            }

        })
        bindProgressButton(binding.btnCode)
        binding.btnCode.notFastClick {
            // The agreement view must be checked. If it is not, a toast asks the user to read and
            // tick the privacy policy, and no request is made.
            if (!binding.tvProtocol.isChecked){
                Toast.makeText(requireActivity(), "请阅读并勾选隐私政策", Toast.LENGTH_SHORT).show()
                return@notFastClick
            }
            binding.btnCode.textShowProgress()
            // The reply arrives through authUserState and is handled in observerData.
            viewModel.authUser(binding.etPhone.text.toString())
        }
    }


    override fun observerData() {
        viewModel.authUserState.run {
            // If authUserState already has an observer, no second one is added, so a result is not
            // handled twice.
            if (hasObservers()) return

            observe(this@LoginFragment) {
                parseState(
                    it,
                    { data ->
                        when (data) {
                            // Code 1 means a registered user. sendVerifyCode sends the code and
                            // opens the code-entry screen once the send succeeds.
                            1 -> {
                                sendType = 1
                                //已注册，s输入验证码进入
                                sendVerifyCode(sendType, binding.etPhone.text.toString())
                            }
                            // Code 2 means the number is unregistered. Progress is hidden and
                            // registration opens with the typed number.
                            2 -> {
                                //未注册，走注册流程
                                sendType = 2
                                binding.btnCode.textHideProgress()
                                RegisterActivity.open(
                                    requireActivity(),
                                    binding.etPhone.text.toString()
                                )
                            }
                            // Code 4 means a registered user on dynamic-password login. The
                            // code-entry screen opens straight away with type 1, and no code is
                            // sent from here.
                            4 -> {
                                //已注册，使用动态密码登录
                                sendType = 1
                                binding.btnCode.textHideProgress()
                                LoginVerifyCodeActivity.open(
                                    requireActivity(),
                                    binding.etPhone.text.toString(),
                                    sendType
                                )
                            }
                        }
                    },
                    {
                        binding.btnCode.textHideProgress()
                    }
                )
                // Runs after parseState for every emitted state, including codes not matched above
                // such as 3, so the button does not stay in progress after a reply.
                binding.btnCode.textHideProgress()
            }
        }
    }


    /**
     * 发送验证码
     */
    fun sendVerifyCode(type: Int, phone: String) {
        // Observes the LiveData returned for this send, with the fragment as lifecycle owner.
        viewModel.sendVerifyCode(type, phone).observe(this) {
            parseState(
                it,
                {
                    binding.btnCode.textHideProgress()
                    // Opens with the current text of the phone field and the sendType field, not
                    // with the type and phone arguments.
                    LoginVerifyCodeActivity.open(requireActivity(), binding.etPhone.text.toString(), sendType)
                },
                { error ->
                    binding.btnCode.textHideProgress()
                    val msg = error.errorMsg
                    // One exact server message gets a hotline number added before it is shown. Any
                    // other message is shown as it is.
                    if ("该用户处于黑名单!" == msg){
                        val string = msg + "，请拨打热线电话400-0000000"
                        Toast.makeText(requireActivity(), string, Toast.LENGTH_SHORT).show()
                    }else{
                        Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
                    }
                }
            )
            binding.btnCode.textHideProgress()
        }
    }
}
