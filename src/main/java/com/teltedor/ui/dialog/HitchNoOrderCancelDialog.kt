/*
 * A bottom-sheet dialog that confirms a cancellation and can ask for a reason. When the "params"
 * argument is true, it shows a tip and a FlowLayout of two fixed reasons, and confirm passes the
 * selected reason to the onPositive callback. When the argument is false, confirm passes an empty
 * string. Both confirm paths dismiss after the callback, while btnDis only dismisses.
 */
package com.teltedor.ui.dialog

import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import com.teltedor.R
import com.teltedor.common.base.dialog.BaseDialogFragment
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.DialogHitchNoOrderCancelBinding
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

class HitchNoOrderCancelDialog : BaseDialogFragment<DialogHitchNoOrderCancelBinding>() {
    /**
     * Receives the selected reason text, or an empty string when no reason list was set up.
     */
    private var onPositive: ((String) -> Unit)? = null

    companion object {

        /**
         * 创建HitchNoOrderCancelDialog对象
         *
         * @param params     带入的参数 true：带备注
         */
        fun newInstance(params: Boolean): HitchNoOrderCancelDialog {
            return HitchNoOrderCancelDialog().apply {
                arguments = bundleOf("params" to params)
            }
        }
    }

    override fun gravity(): Int = Gravity.BOTTOM

    override fun dialogAnimationRes(): Int = R.style.AppTheme_BottomDialogAnimation

    private var cancelReasons: MutableList<String>? = null


    override fun initialize() {
        val params = requireArguments().getBoolean("params")
        // cancelReasons is set only in this branch, and the confirm button relies on it to know whether a
        // reason is required.
        if (params) {
            cancelReasons = mutableListOf<String>("乘车有变，不用车了", "与车主协商后取消")
            binding.tvTip.visibility = View.VISIBLE
            // The adapter is built from the same list that the confirm handler indexes. Each tag
            // inflates item_reason with attachToRoot false, so the FlowLayout adds the view
            // itself.
            binding.rvRemark.adapter = object : TagAdapter<String>(cancelReasons) {
                // Left empty because the selection is read from rvRemark.selectedList only when
                // confirm is pressed.
                override fun onSelected(position: Int, view: View?) {

                }

                override fun getView(parent: FlowLayout?, position: Int, s: String?): View {
                    val tv = layoutInflater.inflate(
                            R.layout.item_reason, binding.rvRemark, false
                    ) as TextView
                    tv.text = s
                    return tv
                }
            }
        }




        binding.btnConfirm.notFastClick {
            if (cancelReasons != null) {
                // The iterator is only advanced in the branch where at least one tag is selected,
                // so next() has an element.
                val iterator = binding.rvRemark.selectedList.iterator()
                // With nothing selected, a toast appears and the dialog stays open. If position 1
                // is selected, the callback gets "与车主协商后取消".
                if (binding.rvRemark.selectedList.size < 1) {
                    Toast.makeText(
                            requireActivity(),
                            "请选择",
                            Toast.LENGTH_SHORT
                    )
                            .show()
                } else {
                    onPositive?.let {
                        // Only the first selected position is used. It indexes cancelReasons, the same
                        // list the adapter shows.
                        it(cancelReasons!![iterator.next()])
                    }
                    // Dismissal happens even when no callback was registered.
                    dismiss()
                }
            } else {
                onPositive?.let {
                    it("")
                }
                dismiss()
            }


        }

        // Closes the dialog without calling the callback.
        binding.btnDis.notFastClick {
            dismiss()
        }
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    fun onPositive(action: (String) -> Unit): HitchNoOrderCancelDialog {
        this.onPositive = action
        return this
    }
}
