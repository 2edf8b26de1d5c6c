/*
 * Bottom dialog for entering a tip amount. Four radio buttons fill the text field with preset
 * values. A text watcher caps typed values and clears the radio selection when the text matches no
 * preset. Confirm passes the text to onPositive. Setting the text from a radio button also runs
 * the watcher.
 */
package com.teltedor.ui.dialog

import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.widget.Toast
import com.teltedor.R
import com.teltedor.common.base.dialog.BaseDialogFragment
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.DialogHitchTipBinding

class HitchTipDialog : BaseDialogFragment<DialogHitchTipBinding>() {
    private var onPositive: ((String) -> Unit)? = null
    override fun initialize() {

        binding.rgGroup.setOnCheckedChangeListener { group, i ->
            when (i) {
                R.id.rb_one -> {
                    binding.etPrice.setText("0")
                }
                R.id.rb_two -> {
                    binding.etPrice.setText("5")
                }
                R.id.rb_three -> {
                    binding.etPrice.setText("10")
                }
                R.id.rb_four -> {
                    binding.etPrice.setText("20")
                }
            }
        }
        binding.etPrice.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()) {
                    // Values above 200 are replaced with 200; setText re-enters this watcher,
                    // which then sees 200 and leaves it unchanged.
                    if (s.toString().toDouble() > 200) {
                        binding.etPrice.setText("200")
                    }
                    // Only text that differs from the four presets unchecks the group. For
                    // example, typing 15 clears the selection, while 10 leaves the checked button
                    // as it is.
                    if (s.toString() != "0" && s.toString() != "5" && s.toString() != "10" && s.toString() != "20") {
                        binding.rgGroup.clearCheck()
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        binding.btnConfirm.notFastClick {
            if (binding.etPrice.text.toString().isNotEmpty()) {
                // Any 元 character is removed before the text goes to the callback.
                onPositive?.invoke(binding.etPrice.text.toString().replace("元", ""))
                dismiss()
            } else {
                Toast.makeText(requireActivity(), "请选择或输入金额", Toast.LENGTH_SHORT).show()
            }
        }

        binding.btnDis.notFastClick {
            dismiss()
        }
    }

    companion object {
        fun newInstance() = HitchTipDialog()
    }

    override fun gravity(): Int = Gravity.BOTTOM
    override fun dialogAnimationRes(): Int = R.style.AppTheme_BottomDialogAnimation

    fun onPositive(action: (String) -> Unit): HitchTipDialog {
        onPositive = action
        return this
    }
}
