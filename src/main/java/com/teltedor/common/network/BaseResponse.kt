/*
 * The server's response envelope; subclasses supply the payload, code, message and success flag.
 */
package com.teltedor.common.network

abstract class BaseResponse<T> {
    abstract fun getResponseData(): T
    abstract fun getResponseCode(): Int
    abstract fun getResponseMsg(): String?
    abstract fun isSuccess(): Boolean
}
