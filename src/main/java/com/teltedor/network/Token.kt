/*
 * Gson model of an access and refresh token pair; both fields are nullable.
 */
package com.teltedor.network

import com.google.gson.annotations.SerializedName

data class Token(
    @SerializedName("accessToken")
    val accessToken: String?,
    @SerializedName("refreshToken")
    val refreshToken: String?
)
