/*
 * Shows a centered confirmation dialog for logging off the user. Cancel only dismisses it; confirm
 * runs requestUserLogoff on the IO dispatcher, then on success calls the callback set through
 * onPositive before closing.
 */
package com.teltedor.ui.dialog

import android.view.Gravity
import android.widget.Toast
import com.teltedor.app.PassengerApp
import com.teltedor.common.base.dialog.BaseDialogFragment
import com.teltedor.databinding.DialogUnsubscribeBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk27.coroutines.onClick

class UnSubscribeDialog : BaseDialogFragment<DialogUnsubscribeBinding>() {
    private var onPositive: (() -> Unit)? = null

    companion object {
        fun newInstance(): UnSubscribeDialog {
            return UnSubscribeDialog()
        }
    }

    override fun initialize() {
        binding.btnDis.onClick(handler = { dismiss() })
        binding.btnConfirm.onClick(handler = { logoffUser() })
    }

    /**
     * Returns this so it can be chained after newInstance; if it is never called, success just
     * dismisses.
     */
    fun onPositive(action:() -> Unit):UnSubscribeDialog{
        this.onPositive = action
        return this
    }

    /**
     * Converts 280 dp to pixels by screen density, for example 560 px at density 2.0.
     */
    override fun dialogWidth(): Int = requireActivity().dip(280)

    override fun gravity(): Int = Gravity.CENTER

    private suspend fun logoffUser() {
        // Suspends until the request returns, then run continues with the result as this.
        withContext(Dispatchers.IO) { requestUserLogoff() }.run {
            if (this.isSuccess()) {
                onPositive?.invoke()
                // Skipped if the dialog was already removed while the request was running.
                if (isAdded) dismissAllowingStateLoss()
            } else {
                // A failure with a null msg closes the dialog silently; either outcome dismisses
                // it, unless the dialog was already closed while the request ran.
                this.msg?.let {
                    Toast.makeText(PassengerApp.instance, it, Toast.LENGTH_SHORT).show()
                }
                if (isAdded) dismissAllowingStateLoss()
            }

        }
    }

}
