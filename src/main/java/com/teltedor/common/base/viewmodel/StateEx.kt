/*
 * Lets activities and fragments react to a ResultState. Every overload passes its arguments to
 * dispatchState. dispatchState calls onSuccess with the data, calls onError with the exception
 * when onError is given, and ignores Loading.
 */
package com.teltedor.common.base.viewmodel

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.teltedor.common.network.AppException
import com.teltedor.common.network.state.ResultState

fun <T> AppCompatActivity.parseState(
    resultState: ResultState<T>,
    onSuccess: (T) -> Unit,
    onError: ((AppException) -> Unit)? = null
) = dispatchState(resultState, onSuccess, onError)

fun <T> AppCompatActivity.parseState(resultState: ResultState<T>, onSuccess: (T) -> Unit) =
    dispatchState(resultState, onSuccess, null)

fun <T> Fragment.parseState(
    resultState: ResultState<T>,
    onSuccess: (T) -> Unit,
    onError: ((AppException) -> Unit)? = null
) = dispatchState(resultState, onSuccess, onError)

fun <T> Fragment.parseState(resultState: ResultState<T>, onSuccess: (T) -> Unit) =
    dispatchState(resultState, onSuccess, null)

/**
 * Loading does nothing here, so callers show progress themselves. An Error is dropped without
 * notice when no onError is passed.
 */
private fun <T> dispatchState(resultState: ResultState<T>, onSuccess: (T) -> Unit, onError: ((AppException) -> Unit)?) {
    when (resultState) {
        is ResultState.Loading -> {}
        is ResultState.Success -> onSuccess(resultState.data)
        is ResultState.Error -> onError?.invoke(resultState.error)
    }
}
