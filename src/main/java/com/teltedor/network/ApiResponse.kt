/*
 * Wraps a server reply as code, message and payload for BaseResponse; success means code equals
 * HttpConfig.SUCCESS.
 */
package com.teltedor.network

import com.teltedor.common.network.BaseResponse

data class ApiResponse<T>(
    val code: Int,
    val msg: String? = "",
    val data: T
) : BaseResponse<T>() {
    override fun getResponseData(): T = data
    override fun getResponseCode(): Int = code
    override fun getResponseMsg(): String? = msg
    override fun isSuccess(): Boolean = code == HttpConfig.SUCCESS
}
