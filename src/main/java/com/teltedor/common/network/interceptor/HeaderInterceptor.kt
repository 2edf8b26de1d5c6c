package com.teltedor.common.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the headers from [headers] (read per request), then hands the response to [onResponse].
 */
class HeaderInterceptor(
    private val headers: () -> Map<String, String>,
    private val onResponse: Response.(Interceptor.Chain) -> Response
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        headers().forEach { (name, value) -> builder.header(name, value) }
        return chain.proceed(builder.build()).onResponse(chain)
    }
}
