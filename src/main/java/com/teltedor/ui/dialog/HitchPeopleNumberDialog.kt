/*
 * Bottom-anchored dialog for choosing a passenger count. newInstance stores the starting number in
 * the arguments, and initialize reads it and wires the buttons. The caller registers a callback
 * through onPositive, which receives the final count.
 */
package com.teltedor.ui.dialog

import android.view.Gravity
import androidx.core.os.bundleOf
import com.teltedor.R
import com.teltedor.common.base.dialog.BaseDialogFragment
import com.teltedor.databinding.DialogHitchNumberOfPeopleBinding
import org.jetbrains.anko.sdk27.coroutines.onClick

class HitchPeopleNumberDialog : BaseDialogFragment<DialogHitchNumberOfPeopleBinding>() {
    private var onPositive: ((Int) -> Unit)? = null

    companion object {
        fun newInstance(num: Int?) = HitchPeopleNumberDialog().apply {
            arguments = bundleOf("passengerNum" to num)
        }
    }

    override fun initialize() {
        // The count starts from the passed number, or 1 when there are no arguments or no number.
        // All three click handlers below share and update this one variable.
        var num: Int = arguments?.getInt("passengerNum", 1) ?: 1
        binding.tvNum.text = "$num"
        binding.btnPay.onClick {
            // The callback is optional; if none was registered, the pay button only closes the
            // dialog.
            onPositive?.invoke(num)
            dismiss()
        }
        binding.btnAdd.onClick {
            num++
            binding.tvNum.text = "$num"
        }
        binding.btnReduce.onClick {
            num--
            if (num <= 1) num = 1
            binding.tvNum.text = "$num"
        }
    }

    override fun gravity(): Int = Gravity.BOTTOM
    override fun dialogAnimationRes(): Int = R.style.AppTheme_BottomDialogAnimation

    /**
     * Returns the dialog itself, so the call can be chained after newInstance.
     */
    fun onPositive(action: (Int) -> Unit): HitchPeopleNumberDialog {
        onPositive = action
        return this
    }
}
