/*
 * Sealed result of a request: loading with a message, success with data, or an AppException error.
 */
package com.teltedor.common.network.state

import com.teltedor.common.network.AppException

sealed class ResultState<out T> {
    /**
     * Typed as Nothing, so with out T it fits any ResultState<T>.
     */
    data class Loading(val loadingMessage: String) : ResultState<Nothing>()
    data class Success<out T>(val data: T) : ResultState<T>()
    data class Error(val error: AppException) : ResultState<Nothing>()
}
