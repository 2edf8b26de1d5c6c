/*
 * Shows a bottom-anchored alert with a title, a message, a confirm button and a close button.
 * Builder collects the texts into an AlertParams, and show() puts it into a new dialog's arguments
 * bundle and shows the dialog. initialize() reads the params back and binds them to the views.
 * Each button runs its callback, if one was set through onPositive or onNegative, and then
 * dismisses.
 */
package com.teltedor.ui.dialog

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.view.Gravity
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.teltedor.R
import com.teltedor.common.base.dialog.BaseDialogFragment
import com.teltedor.databinding.DialogBottomAlertBinding
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * BottomAlertDialog.kt
 * 底部 dialog
 */
class BottomAlertDialog : BaseDialogFragment<DialogBottomAlertBinding>() {

    /**
     * Callbacks are kept only in fields, not in the arguments bundle, so a dialog the system
     * recreates has none and its buttons only dismiss.
     */
    private var onPositive: (() -> Unit)? = null
    private var onNegative: (() -> Unit)? = null
    private var params: AlertParams? = null

    /**
     * Private, so only code inside this class, such as Builder.show, can create the dialog this
     * way.
     */
    private companion object {
        fun newInstance(params: AlertParams): BottomAlertDialog {
            return BottomAlertDialog().apply {
                // The fragment framework keeps arguments when it recreates the fragment, which is
                // why the texts travel in the bundle rather than in fields.
                arguments = bundleOf("params" to params)
            }
        }
    }

    override fun initialize() {
        // A missing bundle or key leaves params null, and every text view is then set to null
        // text.
        params = arguments?.getParcelable<AlertParams>("params")
        binding.tvTitle.text = params?.title
        binding.tvMessage.text = params?.message
        binding.btnClose.onClick {
            onNegative?.invoke()
            dismiss()
        }
        binding.btnConfirm.text = params?.positiveText
        binding.btnConfirm.onClick {
            onPositive?.invoke()
            dismiss()
        }
    }


    /**
     * Returns the same dialog so the call can chain after Builder.show; setting it after show
     * still works because clicks only happen later.
     */
    fun onPositive(action: () -> Unit): BottomAlertDialog {
        onPositive = action
        return this
    }

    fun onNegative(action: () -> Unit): BottomAlertDialog {
        onNegative = action
        return this
    }

    // 动画，从底部弹出
    override fun dialogAnimationRes(): Int {
        return R.style.AppTheme_BottomDialogAnimation
    }

    // 对话框内容对齐方式，底部
    override fun gravity(): Int {
        return Gravity.BOTTOM
    }


    class AlertParams(
        var title: CharSequence? = null,
        var message: CharSequence? = null,
        var positiveText: CharSequence? = null
    ) :
        Parcelable {

        /**
         * The texts are written as title, message, positiveText, and createFromParcel reads them
         * back in that same order; changing one order without the other swaps the texts.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            TextUtils.writeToParcel(title, parcel, flags)
            TextUtils.writeToParcel(message, parcel, flags)
            TextUtils.writeToParcel(positiveText, parcel, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<AlertParams> {
            override fun createFromParcel(parcel: Parcel): AlertParams {
                return AlertParams(
                    TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(
                        parcel
                    ),
                    TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(
                        parcel
                    ),
                    TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(
                        parcel
                    )
                )
            }

            override fun newArray(size: Int): Array<AlertParams?> {
                return arrayOfNulls(size)
            }
        }
    }

    class Builder {
        private val params = AlertParams()

        fun setPositiveButton(text: CharSequence): Builder {
            params.positiveText = text
            return this
        }

        fun setTitle(text: CharSequence): Builder {
            params.title = text
            return this
        }

        fun setMessage(text: CharSequence): Builder {
            params.message = text
            return this
        }

        /**
         * Each call builds a fresh dialog from this builder's single params object and shows it
         * without a tag.
         */
        fun show(fragmentManager: FragmentManager): BottomAlertDialog {
            return newInstance(params).let {
                it.show(fragmentManager, null)
                it
            }
        }

    }


}
