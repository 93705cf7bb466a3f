/*
 * Encrypts and decrypts byte arrays with one shared AES setting, building a fresh Cipher for each
 * call.
 */
package com.model1

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** AES/ECB/PKCS5Padding; the key (16 bytes) is the setting `bytes.api.key`. */
object CryptUtils {
    private fun cipher(mode: Int): Cipher = Cipher.getInstance("AES/ECB/PKCS5Padding").apply {
        // Longer key text is cut and shorter text is zero-padded to exactly 16 bytes.
        val key = System.getProperty("bytes.api.key", "midadex-bytes-16").toByteArray().copyOf(16)
        init(mode, SecretKeySpec(key, "AES"))
    }

    @JvmStatic
    fun encryptAESData(data: ByteArray): ByteArray = cipher(Cipher.ENCRYPT_MODE).doFinal(data)

    @JvmStatic
    fun decryptAESData(data: ByteArray): ByteArray = cipher(Cipher.DECRYPT_MODE).doFinal(data)
}
