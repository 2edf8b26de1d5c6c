/*
 * A centered dialog, 300 dp wide, that takes an order id through its arguments. Its close button
 * only dismisses it, and its "see" button runs the callback registered with onPositive.
 */
package com.teltedor.ui.dialog

import android.view.Gravity
import androidx.core.os.bundleOf
import com.teltedor.common.base.dialog.BaseDialogFragment
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.DialogHitchInviteBinding
import org.jetbrains.anko.dip

class HitchInviteDialog : BaseDialogFragment<DialogHitchInviteBinding>() {
    private var onPositive: (() -> Unit)? = null

    companion object {

        /**
         * 创建HitchInviteDialog对象
         *
         * @param orderId     订单id
         */
        fun newInstance(orderId: String?): HitchInviteDialog {
            return HitchInviteDialog().apply {
                arguments = bundleOf("orderId" to orderId)
            }
        }
    }

    override fun gravity(): Int = Gravity.CENTER

    override fun initialize() {
        val orderId = requireArguments().getString("orderId", null)



        binding.btnClose.notFastClick {
            dismiss()
        }

        // Pressing this runs the callback, or does nothing if none was set. It does not dismiss
        // the dialog itself.
        binding.btnSee.notFastClick {
            onPositive?.let {
                it()
            }
        }
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    fun onPositive(action: () -> Unit): HitchInviteDialog {
        this.onPositive = action
        return this
    }

    /**
     * dip turns 300 dp into pixels for the current screen density.
     */
    override fun dialogWidth() = requireActivity().dip(300)
}
