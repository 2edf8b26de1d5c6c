/*
 * Provides a permission rationale dialog for the PermissionX library. It shows the given title and
 * message in an inflated layout sized to 80% of the screen width. It also gives PermissionX its
 * confirm button, its cancel button and the permissions to request.
 */
package com.teltedor.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import com.teltedor.R
import com.teltedor.databinding.CustomDialogLayoutBinding
import com.permissionx.guolindev.dialog.RationaleDialog

class CustomDialog(
    context: Context,
    private val title: String,
    private val message: String,
    private val permissions: List<String>
) : RationaleDialog(context, R.style.CustomDialog) {

    private lateinit var binding: CustomDialogLayoutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CustomDialogLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tvTitle.text = this.title
        binding.tvContent.text = this.message

        val window = this.window
        if (window != null) {
            val params = window.attributes
            // A 1080-pixel-wide screen, for example, gives 864 pixels; the height from the current
            // window attributes is kept.
            val width = (context.resources.displayMetrics.widthPixels * 0.8).toInt()
            window.setLayout(width, params.height)
        }
    }

    /**
     * binding is set in onCreate, so these getters need the dialog to have been created first.
     */
    override fun getPositiveButton(): View {
        return binding.btnOk
    }

    override fun getNegativeButton(): View {
        return binding.btnNo
    }

    override fun getPermissionsToRequest(): List<String> {
        return permissions
    }
}
