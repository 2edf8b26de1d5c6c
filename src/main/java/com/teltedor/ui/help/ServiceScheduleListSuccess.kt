/*
 * Hands a loaded ticket list to the schedule activity's adapter, wherever a (List<FeedbackInfo>)
 * -> Unit result handler is expected.
 */
package com.teltedor.ui.help

import com.teltedor.model.FeedbackInfo

/**
 * 服务进度列表
 */
class ServiceScheduleListSuccess(private val activity: ServiceScheduleActivity) : (List<FeedbackInfo>) -> Unit {
    override fun invoke(list: List<FeedbackInfo>) {
        activity.serviceScheduleAdapter.setList(list)
    }
}
