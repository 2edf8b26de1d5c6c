/*
 * Shows one feedback ticket's submit time and content in a dialog with a single dismiss button,
 * hosted by the schedule activity's fragment manager.
 */
package com.teltedor.ui.help

import com.teltedor.ext.stampToDate
import com.teltedor.model.FeedbackInfo
import com.teltedor.ui.dialog.AlertBuilderDialog

/**
 * 工单详情弹窗
 */
class ServiceScheduleInfoSuccess(private val activity: ServiceScheduleActivity) : (FeedbackInfo) -> Unit {
    override fun invoke(info: FeedbackInfo) {
        AlertBuilderDialog.newInstance().apply {
            title = "工单详情"
            // A null workContent is shown as empty text, not as "null".
            message = "提交时间：${info.createTime.toLong().stampToDate()}\n反馈内容：${info.workContent ?: ""}"
            confirmText = "知道了"
        }.onConfirm { it.dismiss() }.show(activity.supportFragmentManager)
    }
}
