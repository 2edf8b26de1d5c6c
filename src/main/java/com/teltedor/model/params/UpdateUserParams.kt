package com.teltedor.model.params

/**
 * 修改用户资料, 只提交非空字段
 */
data class UpdateUserParams(
    var userId: String? = null,
    var realName: String? = null,
    var cardNum: String? = null,
    var emergencyContact: String? = null,
    var emergencyContactPhone: String? = null,
    var headUrl: String? = null,
    var sex: Int? = null,
    var birthday: Long? = null,
    var alipayUserId: String? = null,
    var alipayRealName: String? = null
)
