package com.teltedor.model

/**
 * 微信分享内容
 */
data class ShareInfo(val title: String?, val content: String?, val url: String?, val imgUrl: String?)
