/*
 * Login request body: phone, password, location codes and device details; every field starts as
 * null.
 */
package com.teltedor.model.params

data class LoginParams(
    var password: String? = null,
    var phone: String? = null,
    var adCode: String? = null,
    var appVersion: String? = null,
    var deviceModel: String? = null,
    var cityCode: String? = null
)
