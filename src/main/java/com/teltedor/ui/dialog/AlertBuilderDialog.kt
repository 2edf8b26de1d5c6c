/*
 * Builds a centered, 320 dp wide alert. Its title, message, button labels and button colors are
 * plain properties that initialize reads once, so they must be assigned before the dialog is
 * shown. Confirm and cancel actions are registered through chaining setters and run on button
 * clicks.
 */
package com.teltedor.ui.dialog

import android.graphics.Color
import android.view.Gravity
import androidx.core.view.isVisible
import com.teltedor.common.base.dialog.BaseDialogFragment
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.DialogAlertBinding
import org.jetbrains.anko.dip

/**
 * 对话框
 */
class AlertBuilderDialog : BaseDialogFragment<DialogAlertBinding>() {
    companion object {
        fun newInstance() = AlertBuilderDialog()
    }


    /**
     * 标题
     */
    var title: String? = null

    /**
     * 信息
     */
    var message: String? = null

    /**
     * 确认文本
     */
    var confirmText: String? = null

    /**
     * 取消文本
     */
    var cancelText: String? = null

    /**
     * 确认按钮颜色
     */
    var confirmBtnColor = Color.parseColor("#0277F1")

    /**
     * 取消按钮颜色
     */
    var cancelBtnColor = Color.parseColor("#666666")

    /**
     * The matching buttons invoke these. Neither button dismisses the dialog itself, so a callback
     * that wants it closed must call dismiss.
     */
    private var onCancel: ((AlertBuilderDialog) -> Unit)? = null
    private var onConfirm: ((AlertBuilderDialog) -> Unit)? = null


    override fun initialize() {
        // Each view is hidden when its text is null or empty, so leaving confirmText or cancelText
        // unset removes that button.
        binding.dialogTitle.isVisible = title.isNotNullAndEmpty()
        binding.dialogTitle.text = title
        binding.dialogMessage.isVisible = message.isNotNullAndEmpty()
        binding.dialogMessage.text = message
        // Colors apply even to buttons that end up hidden.
        binding.dialogConfirm.setTextColor(confirmBtnColor)
        binding.dialogCancel.setTextColor(cancelBtnColor)
        binding.dialogConfirm.isVisible = confirmText.isNotNullAndEmpty()
        binding.dialogConfirm.text = confirmText
        binding.dialogCancel.isVisible = cancelText.isNotNullAndEmpty()
        binding.dialogCancel.text = cancelText
        binding.dialogConfirm.notFastClick {
            onConfirm?.invoke(this)
        }

        binding.dialogCancel.notFastClick {
            onCancel?.invoke(this)
        }
    }

    override fun gravity(): Int = Gravity.CENTER

    /**
     * onConfirm
     *
     * @param action Function1<AlertBuilderDialog, Unit>?
     * @return AlertBuilderDialog
     */
    fun onConfirm(action: ((AlertBuilderDialog) -> Unit)? = null): AlertBuilderDialog {
        // Replaces any earlier confirm action and returns this for chaining.
        this.onConfirm = action
        return this
    }

    fun onCancel(action: ((AlertBuilderDialog) -> Unit)? = null): AlertBuilderDialog {
        this.onCancel = action
        return this
    }

    /**
     * Falls back to the activity when the fragment has no context.
     */
    override fun dialogWidth(): Int = context?.dip(320) ?: requireActivity().dip(320)
}
