/*
 * Provides a bottom-anchored dialog frame: a shared layout with a title, a close button and a
 * confirm button, plus a ViewStub that subclasses fill with their own layout. onViewCreated
 * inflates the stub from bindContentView and hands the result to initContentView. It then applies
 * getTitle and isShowConfirmButton. onStart pins the window to the bottom at full screen width.
 */
package com.teltedor.ui.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import com.teltedor.R
import com.teltedor.ext.notFastWithAuthClick
import org.jetbrains.anko.sdk27.coroutines.onClick

abstract class BaseBottomDialog : AppCompatDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.base_bottom_dialog, container, false)
    }

    /**
     * Assigned in onViewCreated, so setConfirmEnabled fails if called earlier.
     */
    lateinit var btnConfirm: TextView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewStub = this.view?.findViewById<View>(R.id.placeHolder) as ViewStub
        val tvTitle = this.view?.findViewById<View>(R.id.tv_title) as TextView
        val btnClose = this.view?.findViewById<View>(R.id.btn_close) as ImageButton
        btnConfirm = this.view?.findViewById<View>(R.id.btn_confirm) as TextView
        // The layout must be set before inflate(), which swaps the stub for the subclass content
        // and returns that view.
        viewStub.layoutResource = bindContentView()
        initContentView(viewStub.inflate())
        tvTitle.text = getTitle()
        btnClose.onClick { dismiss() }
        // Confirm clicks go through the notFastWithAuthClick wrapper before reaching the subclass.
        btnConfirm.notFastWithAuthClick { onConfirmButtonClick() }
        btnConfirm.isVisible = isShowConfirmButton()
    }

    fun setConfirmEnabled(isEnable: Boolean) {
        btnConfirm.isEnabled = isEnable
    }

    abstract fun bindContentView(): Int

    abstract fun getTitle(): CharSequence

    abstract fun onConfirmButtonClick()

    abstract fun initContentView(view: View)

    abstract fun isShowConfirmButton(): Boolean


    /**
     * Window settings are applied here because the dialog window is available by onStart. The
     * width equals the display width in pixels.
     */
    override fun onStart() {
        super.onStart()
        dialog!!.window!!.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.setWindowAnimations(R.style.AppTheme_BottomDialogAnimation)
            val attributes = window.attributes
            attributes.gravity = Gravity.BOTTOM
            attributes.width = resources.displayMetrics.widthPixels
            window.attributes = attributes

        }

    }

    /**
     * Shows the dialog with a null fragment tag.
     */
    fun show(manager: FragmentManager) {
        show(manager, null)
    }

}
