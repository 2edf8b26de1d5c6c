/*
 * Bottom dialog that shows the car types passed to newInstance in a list through
 * IntercityCarTypesAdapter, and closes when the close button is tapped.
 */
package com.teltedor.ui.dialog

import android.view.Gravity
import androidx.core.os.bundleOf
import com.teltedor.R
import com.teltedor.common.base.dialog.BaseDialogFragment
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.DialogIntercityCartypesBinding
import com.teltedor.model.ExpressCarInfo
import com.teltedor.ui.adapter.IntercityCarTypesAdapter

class IntercityCarTypesDialog : BaseDialogFragment<DialogIntercityCartypesBinding>() {
    private var onPositive: ((String) -> Unit)? = null
    /**
     * Created lazily on first access in initialize and kept for the life of this fragment
     * instance.
     */
    private val carTypeAdapter: IntercityCarTypesAdapter by lazy { IntercityCarTypesAdapter() }
    override fun initialize() {
        // Read from the arguments written by newInstance; the adapter receives the list before it
        // is attached to the list view.
        val data = requireArguments().getParcelableArrayList<ExpressCarInfo>("params")
        carTypeAdapter.setList(data)
        binding.rvCar.adapter = carTypeAdapter

        binding.btnClose.notFastClick {
            dismiss()
        }
    }

    companion object {
        fun newInstance(params: List<ExpressCarInfo>) = IntercityCarTypesDialog().apply {
            arguments = bundleOf("params" to params)
        }
    }

    override fun gravity(): Int = Gravity.BOTTOM
    override fun dialogAnimationRes(): Int = R.style.AppTheme_BottomDialogAnimation

    /**
     * Returns the dialog itself, so the call can be chained after newInstance.
     */
    fun onPositive(action: (String) -> Unit): IntercityCarTypesDialog {
        onPositive = action
        return this
    }
}
