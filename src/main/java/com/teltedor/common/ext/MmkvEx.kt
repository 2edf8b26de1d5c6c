package com.teltedor.common.ext

import com.tencent.mmkv.MMKV

fun String.mmkvDecodeString(): String = MMKV.defaultMMKV().decodeString(this, "") ?: ""

@JvmName("mmkvDecodeStringOf")
fun mmkvDecodeString(key: String) = key.mmkvDecodeString()

fun mmkvEncode(key: String, value: String) {
    MMKV.defaultMMKV().encode(key, value)
}
