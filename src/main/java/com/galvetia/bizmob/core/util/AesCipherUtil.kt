/*
 * Encrypts and decrypts Base64 text with AES in CBC mode and PKCS5 padding, and hashes strings to
 * SHA-512 hex. encrypt and decrypt use the same built-in IV bytes and take the key as the raw
 * UTF-8 bytes of a string, so a value from encrypt decrypts with the same key. decryptWithIv takes
 * its IV from the caller instead. Every call builds a fresh Cipher, so no state is shared between
 * calls.
 */
package com.galvetia.bizmob.core.util

import android.util.Base64
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesCipherUtil {
    @JvmStatic
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decrypt(cipherKey: String, body: String): String {
        // The key is used as the string's UTF-8 bytes with no hashing, so it must encode to 16, 24
        // or 32 bytes or init throws InvalidKeyException.
        val keySpec = SecretKeySpec(cipherKey.toByteArray(), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val ivParams = IvParameterSpec(byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0))
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParams)

        // The body must be Base64 without line breaks, as encrypt produces it; a wrong key or
        // altered data usually fails here with BadPaddingException.
        val decrypted = cipher.doFinal(
            Base64.decode(body.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        )
        return String(decrypted, Charset.forName("UTF-8"))
    }

    @JvmStatic
    fun encrypt(cipherKey: String, body: String): String {
        val keySpec = SecretKeySpec(cipherKey.toByteArray(), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val ivParams = IvParameterSpec(byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0))
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParams)
        val encrypted = cipher.doFinal(body.toByteArray(Charset.forName("UTF-8")))
        return String(Base64.encode(encrypted, Base64.NO_WRAP))
    }

    @JvmStatic
    fun sha512(input: String): String {
        var output = ""
        // If any step throws, the trace is printed and the characters built so far are returned,
        // which is empty when the digest cannot be created.
        try {
            val md = MessageDigest.getInstance("SHA-512")
            md.update(input.toByteArray())
            val digest = md.digest()
            var temp: String
            val count = digest.size - 1
            for (i in 0..count) {
                // toHexString sign-extends, so byte -1 becomes "ffffffff" and the last two
                // characters keep "ff", while byte 5 becomes "5" and is padded to "05"; every byte
                // yields two lowercase digits, 128 in all.
                temp = Integer.toHexString(digest[i].toInt())
                while (temp.length < 2) {
                    temp = "0$temp"
                }
                temp = temp.substring(temp.length - 2)
                output += temp
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return output
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decryptWithIv(cipherKey: String, iv: String, encodedStr: String): String {
        val encrypted = Base64.decode(encodedStr.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val keySpec =
            SecretKeySpec(cipherKey.toByteArray(Charset.forName("utf-8")), "AES")
        // The IV is the UTF-8 bytes of the given string and must be exactly 16 bytes long, or init
        // throws InvalidAlgorithmParameterException.
        val ivParams = IvParameterSpec(iv.toByteArray(Charset.forName("utf-8")))
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParams)
        val decrypted = cipher.doFinal(encrypted)
        return String(decrypted)
    }
}
