package com.teltedor.model

/**
 * 用户资料 (Caches.userInfo 以 Gson 保存); sex 1 男
 */
data class UserInfo(
    val userId: String?,
    val phone: String?,
    val nickName: String?,
    val headUrl: String?,
    val sex: Int?,
    val birthday: Long?,
    val realName: String?,
    val cardNum: String?,
    val emergencyContact: String?,
    val emergencyContactPhone: String?
)
