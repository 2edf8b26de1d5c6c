/*
 * Shows an intercity order's summary in a dialog anchored to the bottom of the screen. newInstance
 * stores the OrderInfo under the "params" argument key, and initialize reads it back from that
 * same key to fill the views. The views show the start and end locations, a time line with a
 * suffix that depends on the order type, and a remark that is shown only when one exists. The
 * close button dismisses the dialog.
 */
package com.teltedor.ui.dialog

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.teltedor.R
import com.teltedor.common.base.dialog.BaseDialogFragment
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.DialogIntercityDetailsBinding
import com.teltedor.ext.stampToHour
import com.teltedor.ext.stampToMonthDay
import com.teltedor.model.OrderInfo

class IntercityDetailsDialog : BaseDialogFragment<DialogIntercityDetailsBinding>() {

    private var onPositive: ((String) -> Unit)? = null

    override fun initialize() {
        // If the argument is missing, orderInfo is null; the location texts become null and both
        // timestamps fall back to 0L.
        val orderInfo: OrderInfo? = requireArguments().getParcelable("params")
        view!!.findViewById<TextView>(R.id.order_start).text = orderInfo?.startLocation
        view!!.findViewById<TextView>(R.id.order_end).text = orderInfo?.endLocation

        // This base text stays only for order types other than 1 and 2; those two types overwrite
        // it below.
        view!!.findViewById<TextView>(R.id.order_time).text =
            "${ (orderInfo?.startPretime ?: 0L).stampToMonthDay()} - ${ (orderInfo?.endPretime
                ?: 0L).stampToHour()}"

        // Type 1 appends the passenger count and the carpool label, so passengerNum 3 gives
        // "<date> - <hour>  3人，城际拼车".
        if (orderInfo?.orderType == 1) {
            view!!.findViewById<TextView>(R.id.order_time).text =
                "${ (orderInfo?.startPretime ?: 0L).stampToMonthDay()} - ${ (orderInfo?.endPretime
                    ?: 0L).stampToHour()}  ${orderInfo?.passengerNum}人，城际拼车"
        } else if (orderInfo?.orderType == 2) {
            view!!.findViewById<TextView>(R.id.order_time).text =
                "${ (orderInfo?.startPretime ?: 0L).stampToMonthDay()} - ${ (orderInfo?.endPretime
                    ?: 0L).stampToHour()}  城际包车"
        }
        // The safe call makes a null orderInfo count as an empty remark, so the view is hidden in
        // that case too.
        if (orderInfo?.remark.isNullOrEmpty()) {
            view!!.findViewById<TextView>(R.id.order_remark).visibility = View.GONE
        } else {
            // Visibility is set explicitly in both branches, so the view's state never depends on
            // how the layout sets it.
            view!!.findViewById<TextView>(R.id.order_remark).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.order_remark).text = "备注:" + orderInfo?.remark
        }

        binding.btnClose.notFastClick {
            dismiss()
        }
    }

    fun onPositive(action: (String) -> Unit): IntercityDetailsDialog {
        onPositive = action
        return this
    }

    override fun dialogAnimationRes(): Int = R.style.AppTheme_BottomDialogAnimation
    override fun gravity(): Int = Gravity.BOTTOM

    companion object {
        /**
         * params may be null; it is bundled under the same "params" key that initialize reads.
         */
        fun newInstance(params: OrderInfo?): IntercityDetailsDialog {
            val fragment = IntercityDetailsDialog()
            fragment.arguments = bundleOf("params" to params)
            return fragment
        }
    }
}
