/*
 * Builds the two Retrofit services the app uses and the shared OkHttp setup behind them. Each lazy
 * service asks the single NetworkService instance to configure a fresh OkHttpClient builder and
 * Retrofit builder. Both services therefore get the same timeouts, LiveData call adapter, Gson
 * converter and header interceptor. The interceptor adds headers to each request and then inspects
 * the response body. When the body carries the token-expired code, it posts a logout to the UI
 * thread and sends the request again while an access token is still cached.
 */
package com.teltedor.network

import android.widget.Toast

import com.teltedor.app.PassengerApp
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.mmkvDecodeString
import com.teltedor.common.network.BaseNetworkApi
import com.teltedor.common.network.adapter.LiveDataCallAdapterFactory
import com.teltedor.common.network.interceptor.HeaderInterceptor
import com.teltedor.common.utils.ActivityStack
import com.teltedor.service.SocketService
import com.teltedor.socket.netty.SocketClient
import com.teltedor.utils.Caches

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.LazyThreadSafetyMode
import kotlin.text.Charsets

import okhttp3.OkHttpClient
import okhttp3.Response

import org.jetbrains.anko.stopService
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import unnamed.showTokenFailure

/**
 * 业务接口
 */
val APP_SERVICE: AppService by lazy {
    // setHttpClientBuilder must run before clientBuilder.build(), because the client copies its
    // settings when it is built and later changes to the builder would not reach it.
    val api: BaseNetworkApi = NetworkService.instance
    val retrofitBuilder = Retrofit.Builder().baseUrl(HttpConfig.BASE_URL_APP)
    val clientBuilder = OkHttpClient.Builder()
    api.setHttpClientBuilder(clientBuilder)
    val builder = retrofitBuilder.client(clientBuilder.build())
    api.setRetrofitBuilder(builder)
    // Built on first access, and later reads reuse the same service.
    builder.build().create(AppService::class.java)
}

/**
 * 认证接口
 */
val AUTH_SERVICE: AuthService by lazy {
    // Uses the same steps as APP_SERVICE with the auth base URL, so the two services hold separate
    // OkHttpClient instances with equal settings.
    val api: BaseNetworkApi = NetworkService.instance
    val retrofitBuilder = Retrofit.Builder().baseUrl(HttpConfig.BASE_URL_AUTH)
    val clientBuilder = OkHttpClient.Builder()
    api.setHttpClientBuilder(clientBuilder)
    val builder = retrofitBuilder.client(clientBuilder.build())
    api.setRetrofitBuilder(builder)
    builder.build().create(AuthService::class.java)
}

class NetworkService : BaseNetworkApi() {

    override fun setRetrofitBuilder(builder: Retrofit.Builder) {
        // Both factories go on the builder that is passed in; the caller has already set the
        // client and builds afterwards.
        builder.addCallAdapterFactory(LiveDataCallAdapterFactory())
        builder.addConverterFactory(GsonConverterFactory.create())
    }

    override fun setHttpClientBuilder(builder: OkHttpClient.Builder) {
        builder.retryOnConnectionFailure(true)
        builder.readTimeout(10, TimeUnit.SECONDS)
        builder.writeTimeout(10, TimeUnit.SECONDS)
        builder.connectTimeout(10, TimeUnit.SECONDS)
        // The header interceptor is added after the connection settings and runs for every call
        // made through clients built from this builder.
        builder.addInterceptor(createHeaderInterceptor())
    }

    private fun createHeaderInterceptor(): HeaderInterceptor {
        // The first lambda supplies headers per request, so a token saved in Caches after login is
        // picked up without rebuilding the client. The second lambda runs with the response as
        // this and returns the response to hand back.
        return HeaderInterceptor({ generateHeaders() }) { chain ->
            var response = this
            // isTokenExpired reads a copy of the body, so the original can still be read when it
            // is returned unchanged.
            if (isTokenExpired(this)) {
                val accessToken = Caches.accessToken
                if (!accessToken.isNullOrEmpty()) {
                    // The expired response is discarded, so its body is closed to release the
                    // connection.
                    body?.close()
                    val requestBuilder = chain.request().newBuilder()
                    requestBuilder.addHeader("Authorization", accessToken)
                    try {
                        // The request goes through the rest of the chain again, with the cached
                        // access token added as Authorization.
                        response = chain.proceed(requestBuilder.build())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            }
            response
        }
    }

    private fun generateHeaders(): MutableMap<String, String> {
        // A new map is built per request. tenant_id is always "3", while Authorization is added
        // only when a token is cached, so calls made while logged out carry no Authorization
        // header.
        val header = mutableMapOf<String, String>()
        Caches.accessToken?.let {
            header["Authorization"] = it
        }
        header["tenant_id"] = "3"
        return header
    }

    private fun reConnectSocket(newToken: String) {
        val content = JSONObject().apply {
            put("event", 0)
            put("accessToken", newToken)
        }
        SocketClient.instance.sendText(content.toString())
    }

    private fun isTokenExpired(response: Response): Boolean =
        response.body!!.run {
            source().run {
                request(Long.MAX_VALUE)
                buffer.clone().readString(Charsets.UTF_8)
            }
        }.let {
            try {
                // A body that is not a JSON object, such as an HTML error page, throws
                // JSONException and counts as not expired.
                val jsonObject = JSONObject(it)
                if (jsonObject.has("code")) {
                    val code = jsonObject.get("code")
                    val msg = jsonObject.opt("msg")
                    // Only a body code of 401 counts as expired. A code of 200 or 400, or no code
                    // at all, returns false.
                    if (code == HttpConfig.TOKEN_EXPIRED) {
                        val topActivity = ActivityStack.instance.findTopActivity()
                        // The logout steps are posted to the top activity's UI thread, so they run
                        // later and are skipped when no activity is on the stack. True is returned
                        // either way.
                        topActivity?.runOnUiThread {
                            Toast.makeText(PassengerApp.instance, "登录过期，请重新登录", Toast.LENGTH_SHORT).show()
                            showTokenFailure()
                            Caches.clear()
                            PassengerApp.instance.stopService<SocketService>()
                        }
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                false
            }
        }

    @Synchronized
    @Throws(IOException::class)
    private fun newToken(): String {
        val refreshToken = "refresh_token".mmkvDecodeString()
        var newToken = ""
        if (refreshToken.isEmpty()) {
            return newToken
        }
        val body = APP_SERVICE.refreshToken(refreshToken).execute().body()
        body?.let {
            when (it.code) {
                HttpConfig.SUCCESS -> {
                    val accessToken = it.data.accessToken
                    val refreshToken = it.data.refreshToken
                    if (accessToken.isNotNullAndEmpty() && refreshToken.isNotNullAndEmpty()) {
                        Caches.accessToken = accessToken!!
                        Caches.refreshToken = refreshToken
                        newToken = accessToken
                    }
                }
                HttpConfig.REFRESH_TOKEN_FAILURE -> {
                    showTokenFailure()
                    Caches.accessToken = null
                    Caches.refreshToken = null
                    PassengerApp.instance.stopService<SocketService>()
                }
            }
        }
        return newToken
    }

    companion object {
        /**
         * One instance is shared by both lazy services and is created on first use under a lock.
         */
        val instance: NetworkService by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            NetworkService()
        }
    }
}
