/*
 * Drives the screen where the user enters a code sent to a phone number. It shows that number,
 * starts a resend countdown through the activity-scoped LoginViewModel, and lets the user request
 * a new code or submit the entered one. Both actions observe results from the view model for the
 * view's lifetime and route them through parseState. A successful validation with a null result
 * opens the password screen, and a failure shows a toast.
 */
package com.teltedor.ui.login

import android.os.Bundle
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.teltedor.R
import com.teltedor.common.base.fragment.BaseVBFragment
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.navigateUp
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.FragmentVerifyBinding
import com.teltedor.viewmodel.LoginViewModel

class VerifyFragment : BaseVBFragment<FragmentVerifyBinding>() {

    /**
     * Scoped to the host activity, so this instance is shared with other fragments of that
     * activity.
     */
    private val viewModel: LoginViewModel by activityViewModels()
    /**
     * Null when the fragment has no arguments. It is read once, on first use.
     */
    private val sendType by lazy { arguments?.getInt("send_type") }
    private val phone by lazy { arguments?.getString("phone") }

    override fun initialize(savedInstanceState: Bundle?) {
        startCountDown()
        binding.tvSendTo.text =
            String.format(getString(R.string.send_to), phone)

        binding.btnUp.notFastClick {
            navigateUp()
        }

        binding.tvRequestCode.notFastClick {
            viewModel.sendVerifyCode(sendType, phone).observe(viewLifecycleOwner) { state ->
                parseState(state, {
                    // A successful resend restarts the countdown, which disables the button again.
                    startCountDown()
                }, {
                })
            }
        }

        binding.verifyCode.setOnCodeCompletedListener { code ->
            viewModel.validateCode(sendType, phone, code).observe(viewLifecycleOwner) { state ->
                parseState(state, {
                    // 登录 (type 1): 令牌已由 validateCode 保存，宿主等 userInfo; 注册/找回 (type 2): 设置密码
                    if (it == null) findNavController().navigate(R.id.passwordFragment, bundleOf("phone" to phone, "pwd_type" to arguments?.getString("pwd_type")))
                }, {
                    // Shows the failure message and leaves the user on this screen to retry.
                    Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
                })
            }
        }
    }


    // Disables the resend button and shows the remaining seconds until the countdown ends
    private fun startCountDown() {
        viewModel.startCountDown({
            // Countdown callbacks can arrive after the view is detached, so the UI is updated only
            // while it is attached.
            if (binding.root.isAttachedToWindow) {
                binding.tvRequestCode.isEnabled = true
                binding.tvRequestCode.text = getString(R.string.retrieve_code)
            }
        }, { t ->
            if (binding.root.isAttachedToWindow) {
                binding.tvRequestCode.isEnabled = false
                // t is divided by 1000, so t = 45000 shows "45s".
                binding.tvRequestCode.text = String.format("%ss", t / 1000)
            }
        })
    }
}
