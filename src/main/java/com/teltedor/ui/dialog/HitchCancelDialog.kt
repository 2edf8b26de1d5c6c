/*
 * Offers a fixed list of cancellation reasons as selectable tags in a bottom dialog and passes the
 * chosen reason's text to onPositive, then closes. Confirming with nothing selected shows a toast
 * and keeps the dialog open. The other button closes it without calling back.
 */
package com.teltedor.ui.dialog

import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.teltedor.R
import com.teltedor.common.base.dialog.BaseDialogFragment
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.DialogHitchCancelBinding
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

class HitchCancelDialog : BaseDialogFragment<DialogHitchCancelBinding>() {

    companion object {
        fun newInstance(): HitchCancelDialog {
            return HitchCancelDialog()
        }
    }


    /**
     * Stays null unless onPositive(action) is called, in which case confirming only dismisses.
     */
    private var onPositive: ((status: String) -> Unit)? = null

    override fun initialize() {
        val list: MutableList<String> = mutableListOf("行程有变，不走了","不合适，不坐车了")
        binding.rvExplain.adapter = object : TagAdapter<String>(list) {
            override fun getView(parent: FlowLayout?, position: Int, t: String?): View {
                return TextView(requireContext()).apply { text = t }
            }
        }
        binding.btnConfirm.notFastClick {
            // The selection holds positions into list, so the first position from the set is
            // mapped back to its text. If several are selected, the set's iteration order decides
            // which one is sent.
            val selectedList = binding.rvExplain.getSelectedList()
            if (selectedList.size < 1){
                Toast.makeText(requireActivity(),"请选择",Toast.LENGTH_SHORT).show()
                return@notFastClick
            }
            onPositive?.invoke(list[selectedList.iterator().next()])
            dismiss()
        }
        binding.btnDis.notFastClick {
            dismiss()
        }
    }

    fun onPositive(action: (status: String) -> Unit): HitchCancelDialog {
        this.onPositive = action
        return this
    }

    override fun dialogAnimationRes(): Int {
        return R.style.AppTheme_BottomDialogAnimation
    }

    override fun gravity(): Int {
        return Gravity.BOTTOM
    }

}
