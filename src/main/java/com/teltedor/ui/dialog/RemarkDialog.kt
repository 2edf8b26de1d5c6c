/*
 * Bottom dialog for choosing remarks from a two-column grid of selectable items. The Remarks list
 * travels through the fragment arguments under "params", so it survives recreation. The list is
 * bound to ConditionalSelectorAdapter in initContentView. Confirm collects the names of checked
 * items, turns them into one string for the onGranted callback, and dismisses.
 */
package com.teltedor.ui.dialog

import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.teltedor.R
import com.teltedor.ext.toSubFirstLast
import com.teltedor.model.domain.Remarks
import com.teltedor.ui.adapter.ConditionalSelectorAdapter

class RemarkDialog : BaseBottomDialog() {

    companion object {
        fun newInstance(params: List<Remarks>): RemarkDialog {
            return RemarkDialog().apply {
                // The key must match the one read in initContentView; the values go through the
                // Bundle as Parcelable Remarks.
                arguments = bundleOf("params" to params)
            }
        }
    }

    override fun bindContentView(): Int {
        return R.layout.dialog_remark
    }

    private val titleValue: CharSequence by lazy { "" }

    override fun getTitle(): CharSequence {
        return titleValue
    }

    private val showConfirmButton = true

    override fun isShowConfirmButton(): Boolean {
        return showConfirmButton
    }

    private lateinit var rvRemark: RecyclerView
    /**
     * Both are set in initContentView; onConfirmButtonClick reads adapter, so it relies on the
     * content view having been initialised first.
     */
    private lateinit var adapter: ConditionalSelectorAdapter

    override fun initContentView(view: View) {
        rvRemark = view.findViewById(R.id.rv_remark)
        rvRemark.layoutManager = GridLayoutManager(context, 2)
        val remarks = requireArguments().getParcelableArrayList<Remarks>("params")
        adapter = ConditionalSelectorAdapter(remarks)
        rvRemark.adapter = adapter
    }

    override fun onConfirmButtonClick() {
        val list = ArrayList<String>()
        // Iteration follows the adapter's data order, so the output keeps the grid order rather
        // than the order of tapping.
        for (remarks in adapter.data) {
            if(remarks.isChecked) list.add(remarks.name)
        }
        // For checked names Quiet and Cool, list.toString() gives "[Quiet, Cool]", and an empty
        // selection gives "[]", before toSubFirstLast is applied.
        onGranted.invoke(list.toString().toSubFirstLast())
        dismiss()
    }

    /**
     * Defaults to a no-op, so confirming without a listener just closes the dialog.
     */
    private var onGranted : (String)->Unit = {}

    fun onGranted(action: (String) -> Unit) {
        onGranted = action
    }
}
