/*
 * Runs a suspending request in viewModelScope and reports the outcome either as ResultState values
 * or through success and error callbacks. Both forms unwrap the response with data(), which throws
 * an AppException when the server reports failure. toAppException maps every other throwable.
 * Cancellation is rethrown, so clearing the ViewModel stops the coroutine rather than reporting an
 * error.
 */
package com.teltedor.common.base.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParseException
import com.teltedor.common.network.AppException
import com.teltedor.common.network.BaseResponse
import com.teltedor.common.network.state.ResultState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException
import retrofit2.HttpException
import java.io.IOException

fun <T> BaseViewModel.request(
    block: suspend () -> BaseResponse<T>,
    resultState: MutableLiveData<ResultState<T>>
): Job = viewModelScope.launch {
    // Loading is set first and then replaced by Success or Error; both are set on the main thread,
    // so active observers get each value in turn.
    resultState.value = ResultState.Loading("请求网络中...")
    resultState.value = try {
        ResultState.Success(block().data())
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        ResultState.Error(e.toAppException())
    }
}

fun <T> BaseViewModel.request(
    block: suspend () -> BaseResponse<T>,
    success: (T) -> Unit,
    error: (AppException) -> Unit = {}
): Job = viewModelScope.launch {
    val data = try {
        block().data()
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        error(e.toAppException())
        return@launch
    }
    // success runs outside the try block, so an exception thrown inside the callback is not turned
    // into an error call.
    success(data)
}

private fun <T> BaseResponse<T>.data(): T =
    if (isSuccess()) getResponseData() else throw AppException(getResponseCode(), getResponseMsg() ?: "请求失败")

/**
 * For example, an IOException becomes code 1002, while an HttpException keeps its HTTP status as
 * the code.
 */
private fun Throwable.toAppException(): AppException = when (this) {
    is AppException -> this
    is HttpException -> AppException(code(), "网络连接错误", message, this)
    is IOException -> AppException(1002, "网络连接失败，请检查网络", message, this)
    is JsonParseException, is JSONException -> AppException(1001, "数据解析错误", message, this)
    else -> AppException(1000, "未知错误", message, this)
}
