/*
 * Shows a centered, fixed-width dialog that offers to open the system location settings. The go
 * button launches the settings screen and then dismisses the dialog, and the return button only
 * dismisses it.
 */
package com.teltedor.ui.dialog

import android.content.Intent
import android.provider.Settings
import android.view.Gravity
import com.teltedor.common.base.dialog.BaseDialogFragment
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.DialogLocationBinding
import org.jetbrains.anko.dip

class LocationDialog : BaseDialogFragment<DialogLocationBinding>() {

    override fun initialize() {
        binding.btGo.notFastClick {
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            dismiss()
        }
        binding.ivReturn.notFastClick {
            dismiss()
        }
    }

    override fun dialogWidth(): Int {
        // dip converts 300 density-independent pixels using the activity's screen density, so a
        // density of 2.0 gives 600 px.
        return requireActivity().dip(300)
    }

    override fun gravity(): Int = Gravity.CENTER

    companion object {
        fun newInstance(): LocationDialog = LocationDialog()
    }
}
