/*
 * Collects a password for one phone number, either to log in, register or reset a forgotten
 * password, and sends it through the activity-scoped LoginViewModel. The fragment arguments
 * "pwd_type" and "phone" pick the mode and the number. The login button shows progress and calls
 * one ViewModel request; the observers in observerData hide that progress, store the returned
 * tokens in Caches, and after a login or registration ask for user info. A successful user-info
 * result starts SocketService and closes the activity. The forgot-password link requests a verify
 * code and, on success, moves on to verifyCodeFragment in reset mode.
 */
package com.teltedor.ui.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.teltedor.R
import com.teltedor.common.base.fragment.BaseVBFragment
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.navigateUp
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.ext.textHideProgress
import com.teltedor.common.ext.textShowProgress
import com.teltedor.common.utils.ActivityStack
import com.teltedor.common.utils.AppConfigUtils
import com.teltedor.common.utils.SoftKeyBoardUtils
import com.teltedor.common.utils.SystemUtil
import com.teltedor.common.widget.progress.bindProgressButton
import com.teltedor.databinding.FragmentPasswordBinding
import com.teltedor.model.params.LoginParams
import com.teltedor.service.SocketService
import com.teltedor.ui.activity.MainActivity
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.LoginViewModel
import com.quabenix.map.manager.LocationManager
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startService

class PasswordFragment : BaseVBFragment<FragmentPasswordBinding>() {

    /**
     * Scoped to the host activity, so this instance and its LiveData are shared with other
     * fragments in the same navigation host, such as verifyCodeFragment.
     */
    private val viewModel: LoginViewModel by activityViewModels()
    /**
     * Read once from the arguments on first use. A missing key gives null, which shows the
     * set-password UI and makes the login button send no request.
     */
    private val passwordType: String? by lazy {
        arguments?.getString("pwd_type")
    }
    private val phone: String? by lazy {
        arguments?.getString("phone")
    }

    override fun initialize(savedInstanceState: Bundle?) {
        // Any pwd_type other than "login" gets the set-password UI. The login button's handler sends
        // a request only for "login", "register" and "forgetPassword".
        if (passwordType == "login") {
            binding.tvTitle.text = "请输入登录密码"
            binding.tvSendTo.text = "请使用${getString(R.string.app_name)}账号密码登录"
            binding.tvForgetPassword.visibility = View.VISIBLE
            binding.btnLogin.text = "登录"
        } else {
            binding.tvTitle.text = "设置登录密码"
            binding.layoutPassword.isHelperTextEnabled = true
            binding.layoutPassword.helperText = "必须包含数字、字母、符号中至少2种元素"
            // With a null phone, %s formats as the text "null".
            binding.tvSendTo.text = String.format("您正在设置手机号%s的密码", phone)
            binding.tvForgetPassword.visibility = View.GONE
            binding.btnLogin.text = "确定"
        }
        binding.btnUp.notFastClick {
            navigateUp()
        }
        binding.etPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Enabled only for 8 to 16 characters; a null text gives a null length, which is
                // not in the range. The length counts the raw text, while the value sent on login is
                // trimmed.
                binding.btnLogin.isEnabled = s?.length in 8..16
            }
        })
        binding.tvForgetPassword.notFastClick {
            // Type 2 goes to the verify-code request. The navigation bundle in sendVerifyCode sets
            // send_type 2 and pwd_type "forgetPassword" as fixed values rather than taking them
            // from this argument.
            sendVerifyCode(2, phone)
        }
        bindProgressButton(binding.btnLogin)
        binding.btnLogin.notFastClick {
            val password = binding.etPassword.text.toString().trim()
            // Progress is shown before the request. The result observers in observerData hide it
            // on both success and failure.
            binding.btnLogin.textShowProgress()
            if (SoftKeyBoardUtils.isSoftShowing(requireActivity())) {
                //输入法已打开
                SoftKeyBoardUtils.hideSoftKeyboard(requireActivity())
            }
            when (passwordType) {
                "login" -> {
                    // adCode and cityCode both take the current location's adCode and are null
                    // when there is no location yet. deviceModel joins the brand and the model
                    // with one space, for example a brand "X" and model "Y1" give "X Y1".
                    viewModel.userLogin(
                        LoginParams(
                            password = password,
                            phone = phone,
                            adCode = LocationManager.instance.currLocation?.adCode,
                            appVersion = AppConfigUtils.appVersionName(mActivity),
                            deviceModel = SystemUtil.getDeviceBrand() + " " + SystemUtil.getSystemModel(),
                            cityCode = LocationManager.instance.currLocation?.adCode
                        )
                    )
                }
                "register" -> {
                    // The location is read once here, so adCode and cityCode carry the same value.
                    // The login branch reads currLocation twice.
                    val adCode = LocationManager.instance.currLocation?.adCode
                    viewModel.userRegister(
                        LoginParams(
                            password = password,
                            phone = phone,
                            adCode = adCode,
                            appVersion = AppConfigUtils.appVersionName(mActivity),
                            deviceModel = SystemUtil.getDeviceBrand() + " " + SystemUtil.getSystemModel(),
                            cityCode = adCode
                        )
                    )
                }
                "forgetPassword" -> {
                    // A reset sends only the new password and the phone, with no location or
                    // device data.
                    viewModel.userForgetPassword(LoginParams(password = password, phone = phone))
                }
            }
        }
    }

    private fun sendVerifyCode(type: Int, phone: String?) {
        // Success opens the verify-code screen and failure shows the error message. In both cases
        // the login button's progress is hidden afterwards.
        viewModel.sendVerifyCode(type, phone).observe(viewLifecycleOwner) {
            parseState(it, {
                findNavController().navigate(
                    R.id.verifyCodeFragment,
                    bundleOf("phone" to phone, "send_type" to 2, "pwd_type" to "forgetPassword")
                )
            }, {
                Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
            })
            binding.btnLogin.textHideProgress()
        }
    }

    override fun observerData() {
        // On success the tokens and user id are copied with safe calls, so a null payload stores
        // nulls. The phone comes from the arguments, not from the response. userInfo() then chains
        // the next request, and its result arrives at the userInfo observer below.
        viewModel.userLoginInfo.observe(this) {
            parseState(it, {
                Caches.accessToken = it?.accessToken
                Caches.refreshToken = it?.refreshToken
                Caches.userId = it?.userId
                Caches.userPhone = phone
                viewModel.userInfo()
            }, {
                Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
            })
            binding.btnLogin.textHideProgress()
        }
        // Handled the same way as a login: tokens are cached and user info is requested next.
        viewModel.userRegisterInfo.observe(this) {
            parseState(it, {
                Caches.accessToken = it?.accessToken
                Caches.refreshToken = it?.refreshToken
                Caches.userId = it?.userId
                Caches.userPhone = phone
                viewModel.userInfo()
            }, {
                Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
            })
            binding.btnLogin.textHideProgress()
        }
        // A failed user-info request shows its message. The progress was already hidden by the
        // login or register observer.
        viewModel.userInfo.observe(this) {
            parseState(it, {
                Caches.userInfo = it
                Caches.showDialog = true
                // The stack is read before this activity is finished, so its size still counts
                // this activity.
                val activityStack = ActivityStack.getInstance().activityStack
                requireActivity().startService<SocketService>()
                // A size of 1 means this activity is the only one. Finishing it alone would leave
                // nothing on screen, so MainActivity is started. Otherwise finishing returns to
                // the activity below it.
                if (activityStack.size == 1) {
                    mActivity.finish()
                    // Called right after finish() to set the exit animation of the closing
                    // activity.
                    mActivity.overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.slide_out_right
                    )
                    requireActivity().startActivity<MainActivity>()
                    requireActivity().overridePendingTransition(
                        R.anim.slide_in_left,
                        R.anim.slide_out_left
                    )
                } else {
                    mActivity.finish()
                    mActivity.overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.slide_out_right
                    )
                }
            }, {
                Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
            })
        }
        // A successful reset closes this activity and opens LoginActivity in its place, which
        // leads back to the login flow.
        viewModel.userForgetPasswordInfo.observe(this) {
            parseState(it, {
                mActivity.finish()
                mActivity.overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.slide_out_right
                )
                requireActivity().startActivity<LoginActivity>()
                requireActivity().overridePendingTransition(
                    R.anim.slide_in_left,
                    R.anim.slide_out_left
                )
            }, {
                Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
            })
            binding.btnLogin.textHideProgress()
        }
    }

}
