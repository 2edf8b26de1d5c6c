/*
 * Help-centre requests for problem types, feedback submission, progress lists and single tickets,
 * each posting its ResultState into its own lazily created LiveData.
 */
package com.teltedor.viewmodel

import androidx.lifecycle.MutableLiveData

import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.common.base.viewmodel.request
import com.teltedor.common.network.state.ResultState
import com.teltedor.model.FeedbackInfo
import com.teltedor.model.ProblemType
import com.teltedor.model.params.FeedbackParams
import com.teltedor.network.APP_SERVICE

class HelpViewModel : BaseViewModel() {

    /**
     * 问题分类: "1" 行程相关 "2" 其他
     */
    fun workOrderTypeList(type: String) {
        request({ APP_SERVICE.workOrderTypeList(type) }, workOrderTypeListInfo)
    }

    val workOrderTypeListInfo by lazy { MutableLiveData<ResultState<List<ProblemType>>>() }

    /**
     * 提交投诉反馈
     */
    fun feedback(body: FeedbackParams) {
        // The submission result goes to feedbackInfo the field, not to the method of the same
        // name.
        request({ APP_SERVICE.feedback(body) }, feedbackInfo)
    }

    val feedbackInfo by lazy { MutableLiveData<ResultState<Any?>>() }

    /**
     * 服务进度
     */
    fun feedbackProgress() {
        request({ APP_SERVICE.feedbackProgress() }, serviceScheduleListInfo)
    }

    val serviceScheduleListInfo by lazy { MutableLiveData<ResultState<List<FeedbackInfo>>>() }

    /**
     * 工单详情
     */
    fun feedbackInfo(id: String?) {
        // This method named feedbackInfo fills serviceScheduleInfo; Kotlin lets the function and
        // the property above share a name.
        request({ APP_SERVICE.feedbackInfo(id) }, serviceScheduleInfo)
    }

    val serviceScheduleInfo by lazy { MutableLiveData<ResultState<FeedbackInfo>>() }
}
