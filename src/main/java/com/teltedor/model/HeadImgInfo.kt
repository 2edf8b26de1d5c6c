package com.teltedor.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 预设头像, code 即头像地址 (作为 headUrl 提交)
 */
@Parcelize
data class HeadImgInfo(val code: String?) : Parcelable
