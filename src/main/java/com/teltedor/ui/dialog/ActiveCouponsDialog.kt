/*
 * Shows a centered, 300 dp wide dialog listing coupons in a RecyclerView. The list travels through
 * the fragment arguments from newInstance to initialize. Both close controls run an optional
 * cancel callback before dismissing.
 */
package com.teltedor.ui.dialog

import android.view.Gravity
import androidx.core.os.bundleOf
import com.teltedor.common.base.dialog.BaseDialogFragment
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.DialogExpressCouponsBinding
import com.teltedor.model.CouponListInfo
import com.teltedor.ui.adapter.CouponDialogAdapter
import org.jetbrains.anko.dip

class ActiveCouponsDialog : BaseDialogFragment<DialogExpressCouponsBinding>() {
    companion object {
        fun newInstance(couponsList: List<CouponListInfo>):ActiveCouponsDialog {
            return ActiveCouponsDialog().apply {
                // The key must match the one read back in initialize.
                arguments = bundleOf(Pair("couponsList", couponsList))
            }
        }
    }

    /**
     * Set through onCancel(); stays null unless a caller registers one.
     */
    private var onCancel: ((ActiveCouponsDialog) -> Unit)? = null

    override fun initialize() {
        dialog?.setCanceledOnTouchOutside(
            false
        )

        val couponsList = requireArguments().getParcelableArrayList<CouponListInfo>("couponsList")
        // Fails fast when the coupon list argument is missing
        couponsList?.toMutableList() as MutableList<CouponListInfo?>
        val adapter = CouponDialogAdapter(couponsList)
        binding.rvCoupons.adapter = adapter
        // Both close controls share this path: the callback sees the dialog before dismiss() runs.
        binding.btnClose.notFastClick {
            onCancel?.invoke(this)
            dismiss()
        }
        binding.ivClose.notFastClick {
            onCancel?.invoke(this)
            dismiss()
        }
    }



    override fun gravity(): Int = Gravity.CENTER

    /**
     * Returns this so the call chains onto newInstance; calling it with no argument clears the
     * callback.
     */
    fun onCancel(action: ((ActiveCouponsDialog) -> Unit)? = null): ActiveCouponsDialog {
        this.onCancel = action
        return this
    }

    /**
     * 300 dp converted to pixels with the activity's display density.
     */
    override fun dialogWidth(): Int = requireActivity().dip(300)
}
