/*
 * Wraps the default MMKV store with typed reads and writes chosen by the runtime type of the
 * default or value, and loads AES-encrypted assets as text. get and put spin until initialized
 * becomes true, so startup code must set that flag first or the calling thread busy-waits without
 * end.
 */
package com.midadex.bytes.util

import android.content.Context
import com.model1.CryptUtils
import com.midadex.bytes.app.NetApplication
import com.tencent.mmkv.MMKV
import java.io.ByteArrayOutputStream

object LocalData {

    @JvmField
    var initialized: Boolean = false

    @JvmStatic
    val kv: MMKV by lazy {
        MMKV.defaultMMKV()
    }

    @JvmStatic
    operator fun <T> get(key: String?, default: T): T {
        while (!initialized) {
            //block here
        }
        // The type of default picks the decoder, e.g. get("k", 0) reads an Int and get("k", false)
        // a Boolean.
        return when (default) {
            is String -> kv.decodeString(key, default)
            is Int -> kv.decodeInt(key, default)
            is Boolean -> kv.decodeBool(key, default)
            is Long -> kv.decodeLong(key, default)
            is ByteArray -> kv.decodeBytes(key, default)
            else -> ""
        } as T
    }

    @JvmStatic
    fun put(key: String?, value: Any) {
        while (!initialized) {
            //block here
        }
        when (value) {
            is String -> kv.encode(key, value)
            is Boolean -> kv.encode(key, value)
            is Int -> kv.encode(key, value)
            is Long -> kv.encode(key, value)
            is ByteArray -> kv.encode(key, value)
            else -> put(key, value.toString())
        }
    }

    @JvmStatic
    fun readEncryptedAsset(fileName: String?): String {
        val context: Context = NetApplication.instance
        context.assets.open(fileName).use { stream ->
            val bufferSize = 1024 * 1024
            val buffer = ByteArray(bufferSize)
            val baos = ByteArrayOutputStream()
            var read: Int
            // Copies the asset in 1 MiB chunks until read reports end of stream.
            while (stream.read(buffer).also { read = it } > 0) {
                baos.write(buffer, 0, read)
                baos.flush()
            }
            val bytesBuffer = baos.toByteArray()
            baos.close()
            // The whole file is decrypted at once, then decoded as UTF-8.
            return CryptUtils.decryptAESData(bytesBuffer).toString(Charsets.UTF_8)
        }
    }

}
