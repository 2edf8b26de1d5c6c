/*
 * An error that holds a code and a message to show, plus an optional log text and cause.
 */
package com.teltedor.common.network

class AppException(val errCode: Int, val errorMsg: String, val errorLog: String? = null, cause: Throwable? = null) :
    Exception(errorMsg, cause)
