// Working replacement for MMKV (com.tencent.mmkv; the served AAR's native library cannot load under
// Robolectric): a key-value store kept in memory and written through to a properties file under rootDir.
package com.tencent.mmkv

import java.io.File
import java.util.Properties

class MMKV private constructor(private val file: File) {
    private val values = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    private fun put(key: String, value: String?): Boolean = synchronized(this) {
        if (value == null) values.remove(key) else values.setProperty(key, value)
        save()
    }

    private fun save(): Boolean {
        file.parentFile?.mkdirs()
        file.outputStream().use { values.store(it, null) }
        return true
    }

    private fun get(key: String): String? = synchronized(this) { values.getProperty(key) }

    fun encode(key: String, value: String?): Boolean = put(key, value)
    fun encode(key: String, value: Boolean): Boolean = put(key, value.toString())
    fun encode(key: String, value: Int): Boolean = put(key, value.toString())
    fun encode(key: String, value: Long): Boolean = put(key, value.toString())

    fun decodeString(key: String, defaultValue: String? = null): String? = get(key) ?: defaultValue
    fun decodeBool(key: String, defaultValue: Boolean = false): Boolean = get(key)?.toBooleanStrictOrNull() ?: defaultValue
    fun decodeInt(key: String, defaultValue: Int = 0): Int = get(key)?.toIntOrNull() ?: defaultValue
    fun decodeLong(key: String, defaultValue: Long = 0L): Long = get(key)?.toLongOrNull() ?: defaultValue

    fun removeValueForKey(key: String) {
        put(key, null)
    }

    fun clearAll() {
        synchronized(this) {
            values.clear()
            save()
        }
    }

    companion object {
        private var rootDir: String? = null
        private var default: MMKV? = null

        /** Sets the directory the stores live in (the default store is read again from there); returns it. */
        @JvmStatic
        fun initialize(rootDir: String): String = synchronized(this) {
            this.rootDir = rootDir
            default = null
            rootDir
        }

        /** The default store, read from rootDir/mmkv.default; initialize must have been called. */
        @JvmStatic
        fun defaultMMKV(): MMKV = synchronized(this) {
            val root = rootDir ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
            default ?: MMKV(File(root, "mmkv.default")).also { default = it }
        }
    }
}
