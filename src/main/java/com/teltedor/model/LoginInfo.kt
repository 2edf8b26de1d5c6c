/*
 * Holds the access token, refresh token and user id, all mutable.
 */
package com.teltedor.model

data class LoginInfo(var accessToken: String, var refreshToken: String, var userId: String)
