/*
 * Typed accessors over the default MMKV store: each property reads or writes its key on every
 * access, with no copy held in memory, and clear() drops the login credentials.
 */
package com.teltedor.utils

import com.google.gson.Gson
import com.teltedor.model.UserInfo
import com.tencent.mmkv.MMKV

/**
 * 本地缓存 (默认 MMKV)
 */
object Caches {

    private val mmkv get() = MMKV.defaultMMKV()

    var accessToken: String?
        get() = mmkv.decodeString("access_token", null)
        set(value) { mmkv.encode("access_token", value) }

    /** The key is also read directly by NetworkService. */
    var refreshToken: String?
        get() = mmkv.decodeString("refresh_token", null)
        set(value) { mmkv.encode("refresh_token", value) }

    var userId: String?
        get() = mmkv.decodeString("user_id", null)
        set(value) { mmkv.encode("user_id", value) }

    var userPhone: String?
        get() = mmkv.decodeString("user_phone", null)
        set(value) { mmkv.encode("user_phone", value) }

    /**
     * Stored as Gson JSON; each read parses a new object, so edits to a returned UserInfo are lost
     * unless assigned back.
     */
    var userInfo: UserInfo?
        get() = mmkv.decodeString("user_info", null)?.let { Gson().fromJson(it, UserInfo::class.java) }
        set(value) { mmkv.encode("user_info", value?.let { Gson().toJson(it) }) }

    /**
     * A null assignment is stored as false, and the getter never returns null.
     */
    var showDialog: Boolean?
        get() = mmkv.decodeBool("show_dialog", false)
        set(value) { mmkv.encode("show_dialog", value == true) }

    /**
     * Defaults to "0" when the key is absent.
     */
    var isHomeShow: String
        get() = mmkv.decodeString("is_home_show", "0") ?: "0"
        set(value) { mmkv.encode("is_home_show", value) }

    var agreementGranted: Boolean
        get() = mmkv.decodeBool("agreement_granted", false)
        set(value) { mmkv.encode("agreement_granted", value) }

    /** 登录失效：清除登录信息，保留协议、首页提示与手机号 */
    fun clear() {
        // showDialog is left as stored too.
        accessToken = null
        refreshToken = null
        userId = null
        userInfo = null
    }
}
