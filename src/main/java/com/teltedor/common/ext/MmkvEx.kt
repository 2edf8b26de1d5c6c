/*
 * Reads and writes strings in the default MMKV store; a missing key reads as an empty string.
 */
package com.teltedor.common.ext

import com.tencent.mmkv.MMKV

fun String.mmkvDecodeString(): String = MMKV.defaultMMKV().decodeString(this, "") ?: ""

fun mmkvEncode(key: String, value: String) {
    MMKV.defaultMMKV().encode(key, value)
}
