/*
 * Subclasses configure the OkHttp client builder and the Retrofit builder through these two hooks.
 */
package com.teltedor.common.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit

abstract class BaseNetworkApi {
    abstract fun setHttpClientBuilder(builder: OkHttpClient.Builder)

    abstract fun setRetrofitBuilder(builder: Retrofit.Builder)
}
