/*
 * Applies a confirmed remark to the order screen. It turns the remark label black, then either
 * stores a non-empty remark and marks the label, or clears the stored remark and resets the label.
 */
package com.teltedor.ui.hitch

import com.teltedor.R
import com.teltedor.common.ext.isNotNullAndEmpty
import org.jetbrains.anko.textColorResource

class RemarkSelectedAction(
    private val activity: HitchPlaceOrderActivity
) : (String) -> Unit {
    override fun invoke(remark: String) {
        println("选择备注：$remark")
        activity.binding.tvRemarks.textColorResource = R.color.textBlack
        if (remark.isNotNullAndEmpty()){
            activity.params.remark = remark
            activity.binding.tvRemarks.text = "已备注"
        } else {
            activity.params.remark = ""
            activity.binding.tvRemarks.text = "备注"
        }
    }
}
