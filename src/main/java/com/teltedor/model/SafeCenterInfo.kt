package com.teltedor.model

/**
 * 安全中心: 1 表示未设置紧急联系人 / 未实名认证
 */
data class SafeCenterInfo(val eType: Int?, val realAuthType: Int?)
