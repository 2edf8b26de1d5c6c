/*
 * Bottom dialog that lists remark tags in a flow layout. The user may select any number of tags.
 * On confirm, the names of the selected tags are turned into one string and passed to the
 * onPositive callback, and then the dialog closes.
 */
package com.teltedor.ui.dialog

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.teltedor.R
import com.teltedor.common.base.dialog.BaseDialogFragment
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.DialogHitchRemarkBinding
import com.teltedor.ext.toSubFirstLast
import com.teltedor.model.domain.Remarks
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

class HitchRemarkDialog : BaseDialogFragment<DialogHitchRemarkBinding>() {
    private var onPositive: ((String) -> Unit)? = null
    override fun initialize() {
        // The list comes from the arguments written by newInstance; requireArguments throws if the
        // dialog was created without arguments.
        val data = requireArguments().getParcelableArrayList<Remarks>("params")
        binding.rvRemark.setAdapter(object : TagAdapter<Remarks>(data) {
            override fun getView(parent: FlowLayout?, position: Int, t: Remarks?): View {
                return TextView(requireContext()).apply {
                    text = t?.name
                }
            }
        })
        binding.btnConfirm.notFastClick {
            val selectList = mutableListOf<String?>()
            binding.rvRemark.selectedList.iterator().forEach {
                // Selected positions index into the same list given to the adapter, so each
                // position maps back to its Remarks entry.
                selectList.add(data?.get(it.toInt())?.name)
            }
            // The list's toString gives bracketed, comma-separated text, for example [a, b], and
            // toSubFirstLast is applied to that text.
            onPositive?.invoke(selectList.toString().toSubFirstLast())
            dismiss()
        }
    }

    companion object {
        fun newInstance(params: List<Remarks>) = HitchRemarkDialog().apply {
            arguments = bundleOf("params" to params)
        }
    }

    override fun gravity(): Int = Gravity.BOTTOM
    override fun dialogAnimationRes(): Int = R.style.AppTheme_BottomDialogAnimation

    /**
     * Returns the dialog itself, so the call can be chained after newInstance.
     */
    fun onPositive(action: (String) -> Unit): HitchRemarkDialog {
        onPositive = action
        return this
    }
}
