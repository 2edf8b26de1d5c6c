package com.teltedor.model

/**
 * 工单: workStatus 1待处理 2/4已处理 3已申诉
 */
data class FeedbackInfo(val id: String?, val createTime: String, val workContent: String?, val workStatus: Int?)
