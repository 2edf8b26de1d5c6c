/*
 * Bottom dialog offering a camera option and a gallery option. Tapping either row runs the action
 * set through its setter and then dismisses the dialog; unset actions are no-ops. The confirm
 * button is hidden unless setShowConfirmButton(true) is called before the dialog is shown.
 */
package com.teltedor.ui.dialog

import android.view.View
import android.widget.TextView
import com.teltedor.R
import com.teltedor.common.ext.notFastClick

class PhotoPicker : BaseBottomDialog() {
    private var showConfirmButton = false
    override fun isShowConfirmButton(): Boolean {
        return showConfirmButton
    }

    fun setShowConfirmButton(isShowConfirmButton: Boolean) {
        this.showConfirmButton = isShowConfirmButton
    }

    override fun bindContentView(): Int {
        return R.layout.picker_photo
    }

    /**
     * The title is empty, so the base dialog shows no heading text.
     */
    private val titleValue by lazy { "" }
    override fun getTitle(): String {
        return titleValue
    }

    override fun initContentView(view: View) {
        // Views are looked up on the fragment's root view, not on the passed content view
        val tvCamera = this.view?.findViewById<View>(R.id.tv_camera) as TextView
        val tvGallery = this.view?.findViewById<View>(R.id.tv_gallery) as TextView
        tvCamera.notFastClick {
            onCameraClick()
            dismiss()
        }
        tvGallery.notFastClick {
            onGalleryClick()
            dismiss()
        }
    }

    /**
     * The choice is made by the two rows, so the confirm button has nothing to do.
     */
    override fun onConfirmButtonClick() {
    }

    /**
     * Defaults to a no-op so a tap without a listener only closes the dialog.
     */
    private var onCameraClick: () -> Unit = {}

    private var onGalleryClick: () -> Unit = {}

    fun setOnCameraClickListener(action: () -> Unit) {
        onCameraClick = action
    }

    fun setOnGalleryClickListener(action: () -> Unit) {
        onGalleryClick = action
    }
}
