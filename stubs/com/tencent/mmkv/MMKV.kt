// Stand-in for Tencent MMKV (its native library cannot load on the JVM): the members LocalData
// calls, handed on to SharedPreferences (byte arrays as Base64).
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

class MMKV private constructor() {
    // Looked up on each call, as every MMKV instance shares the one store of the app now running.
    private val sp: SharedPreferences
        get() = checkNotNull(context) { "MMKV.initialize first" }.getSharedPreferences("mmkv", Context.MODE_PRIVATE)

    fun decodeString(key: String?, default: String?): String? = sp.getString(key, default)
    fun decodeInt(key: String?, default: Int): Int = sp.getInt(key, default)
    fun decodeBool(key: String?, default: Boolean): Boolean = sp.getBoolean(key, default)
    fun decodeLong(key: String?, default: Long): Long = sp.getLong(key, default)
    fun decodeBytes(key: String?, default: ByteArray?): ByteArray? =
        sp.getString(key, null)?.let { Base64.decode(it, Base64.NO_WRAP) } ?: default

    fun encode(key: String?, value: String?): Boolean = put { putString(key, value) }
    fun encode(key: String?, value: Boolean): Boolean = put { putBoolean(key, value) }
    fun encode(key: String?, value: Int): Boolean = put { putInt(key, value) }
    fun encode(key: String?, value: Long): Boolean = put { putLong(key, value) }
    fun encode(key: String?, value: ByteArray?): Boolean =
        put { putString(key, value?.let { Base64.encodeToString(it, Base64.NO_WRAP) }) }

    /**
     * Always returns true here; MMKV's own encode reports whether the write succeeded.
     */
    private fun put(block: SharedPreferences.Editor.() -> Unit): Boolean {
        sp.edit().apply(block).apply()
        return true
    }

    companion object {
        private var context: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            this.context = context.applicationContext ?: context
            return context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV = MMKV().also { it.sp }
    }
}
