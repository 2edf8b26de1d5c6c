/*
 * Declares the Retrofit calls of the auth server, reached through AUTH_SERVICE with the
 * BASE_URL_AUTH base: phone lookup, registration, password and code login, SMS codes and password
 * reset. Each is a suspend call that returns the ApiResponse wrapper, so callers check its code
 * rather than the HTTP status.
 */
package com.teltedor.network

import com.teltedor.model.LoginInfo
import com.teltedor.model.params.LoginParams

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AuthService {
    /**
     * When callers omit them, tenantId is sent as "3", the same value as the tenant_id header that
     * NetworkService adds.
     */
    @GET("app/perLoginByPhone/{phone}")
    suspend fun authUser(
        @Path("phone") phone: String,
        @Query("tenantId") tenantId: String = "3",
        @Query("userType") userType: Int = 2
    ): ApiResponse<Int>

    @POST("app/register")
    suspend fun userRegister(@Body body: LoginParams): ApiResponse<LoginInfo>

    @POST("app/login")
    suspend fun userLogin(@Body body: LoginParams): ApiResponse<LoginInfo>

    /**
     * SMS code: type 1 login, 2 forgotten password. validateCode gives the tokens for type 1 (code
     * login) and no data for type 2.
     */
    @POST("app/sendCode")
    suspend fun sendVerifyCode(@Query("type") type: Int?, @Query("phone") phone: String?): ApiResponse<Any?>

    /**
     * Retrofit leaves a null type or phone out of the query string, but code is always sent.
     */
    @POST("app/checkCode")
    suspend fun validateCode(
        @Query("type") type: Int?,
        @Query("phone") phone: String?,
        @Query("code") code: String
    ): ApiResponse<LoginInfo?>

    @POST("app/forgetPassword")
    suspend fun userForgetPassword(@Body body: LoginParams): ApiResponse<Any?>
}
