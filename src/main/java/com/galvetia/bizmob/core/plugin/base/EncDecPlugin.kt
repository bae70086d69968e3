/*
 * Turns a JavaScript call into one text transform chosen by param.type and reports the outcome
 * through the listener callback. The transforms are Base64 encode or decode, a SHA-256 or SHA-512
 * hex digest with an optional salt, and AES/CBC encrypt or decrypt. handleCall reads every
 * parameter from the param object, falling back to empty strings and, for the AES key, to the
 * project configuration's ENCDECKEY. The Base64 and hash helpers return null on failure and the
 * AES helpers throw. handleCall turns an empty or null result into result false, and any exception
 * into result false carrying the exception text.
 */
package com.galvetia.bizmob.core.plugin.base

import android.text.TextUtils
import app.config.AppConfig
import app.log.AppLog
import com.galvetia.bizmob.core.plugin.BMCPlugin
import org.apache.commons.codec.binary.Base64
import json.*
import json.JsonException
import json.JsonObject2
import java.math.BigInteger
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

/**
 * 암호화 및 복호화를 제공하는 플러그인
 */
class EncDecPlugin : BMCPlugin() {

    /**
     * 자바스크립트에서 플러그인을 호출하기 위한 필수 메소드
     * 암호화 및 복호화를 위한 type별로 진행한다
     */
    override fun handleCall(args: JsonObject2?) {
        // Filled on both the success and the exception path, then sent to the callback at the end.
        val json = JsonObject2()
        // Declared outside the try so that a callback name read before a failure is still used
        // when the error is reported; if parsing fails earlier, it stays empty.
        var callback = ""
        try {
            // A null args throws inside the try and is reported as a failure; a missing param
            // becomes an empty object, so every field below takes its default.
            val param = if (args!!.has("param")) {
                args.getJSONObject("param")
            } else {
                JsonObject2()
            }

            callback = if (param.has("callback"))
                param.getString("callback")
            else ""

            val value = if (param.has("value"))
                param.getString("value")
            else ""

            val type = if (param.has("type"))
                param.getString("type")
            else ""

            // This lookup runs for every type, so a missing project configuration fails even
            // non-AES calls through the catch block.
            val key = if (param.has("key"))
                param.getString("key")
            else AppConfig.INSTANCE.projectConfig!!.getString("ENCDECKEY")

            var result = false
            var resultValue: String? = null
            // Starts as the decryption-failure message, so the decode and decrypt branches only
            // need to clear it on success.
            var errorMessage = "복호화에 실패하였습니다."

            when (type) {
                "des256enc" -> {
                    // Example: value "hi" gives "aGk=" followed by a newline, because the DEFAULT
                    // flag appends line breaks.
                    resultValue = base64Encode(value, "UTF-8")
                    if (!TextUtils.isEmpty(resultValue)) {
                        errorMessage = ""
                        result = true
                    } else {
                        errorMessage = "암호화에 실패하였습니다."
                    }
                }
                "des256dec" -> {
                    resultValue = base64Decode(value, "UTF-8")
                    // An empty value decodes to an empty string and is therefore reported as a
                    // failure.
                    if (!TextUtils.isEmpty(resultValue)) {
                        errorMessage = ""
                        result = true
                    }
                }
                "sha256", "sha512" -> {
                    if (param.has("salt")) {
                        // The salt string's UTF-8 bytes are appended after the value's bytes
                        // before hashing.
                        resultValue = saltedHashDigest(value, type, param.getString("salt").toByteArray(Charsets.UTF_8))
                    } else {
                        resultValue = hashDigest(value, type)
                    }
                    if (!TextUtils.isEmpty(resultValue)) {
                        errorMessage = ""
                        result = true
                    } else {
                        errorMessage = "암호화에 실패하였습니다."
                    }
                }
                "aes256enc" -> {
                    // AES problems such as a key that is not 16, 24 or 32 bytes throw instead of
                    // returning null, so they reach the catch block and report the exception text.
                    resultValue = aesEncrypt(key, value)
                    if (!TextUtils.isEmpty(resultValue)) {
                        errorMessage = ""
                        result = true
                    } else {
                        errorMessage = "암호화에 실패하였습니다."
                    }
                }
                "aes256dec" -> {
                    // A wrong key or altered ciphertext normally throws from doFinal and is
                    // reported by the catch block with the exception text.
                    resultValue = aesDecrypt(key, value)
                    if (!TextUtils.isEmpty(resultValue)) {
                        errorMessage = ""
                        result = true
                    }
                }
                else -> {
                    errorMessage = "type이 잘못 정의 되었습니다."
                    resultValue = ""
                }
            }

            json.put("result", result)
            json.put("result_value", resultValue)
            json.put("error_message", errorMessage)
        } catch (e: Exception) {
            try {
                json.put("result", false)
                json.put("result_value", "")
                json.put("error_message", e.toString())
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }

        }

        // Runs after both paths; the callback name is empty if it was never read.
        listener!!.execute("callback", callback, json)
    }

    /**
     * base64 암호화 메소드
     */
    fun base64Encode(value: String, charsetName: String): String? {
        return try {
            // Kotlin's toByteArray with no argument encodes as UTF-8.
            val sourceByte = value.toByteArray() // 암호화할 문자열 getBytes
            android.util.Base64.encodeToString(sourceByte, android.util.Base64.DEFAULT) // base64로 암호화
        } catch (e: Exception) {
            AppLog.error("base64Encrypt", "exception message = " + e.message)
            null
        }
    }

    /**
     * //base64 복호화 메소드
     */
    fun base64Decode(value: String, charsetName: String): String? {
        return try {
            val sourceByte = value.toByteArray() // 복호화할 문자열 getBytes
            // Invalid Base64 makes decode throw IllegalArgumentException, which is logged and
            // turned into null; the decoded bytes are read as UTF-8.
            String(android.util.Base64.decode(sourceByte, android.util.Base64.DEFAULT)) //복호화
        } catch (e: Exception) {
            AppLog.error("base64Decrypt", "exception message = " + e.message)
            null
        }
    }

    /**
     * 해쉬 암호화 메소드
     * type은 두 가지를 지원한다
     *  1. sha256
     *  2. sha512
     */
    fun hashDigest(source: String, type: String): String? {
        return try {
            // Any type other than sha256, compared ignoring case, takes the SHA-512 branch.
            if (type.equals("sha256", ignoreCase = true)) {
                val sha256 = MessageDigest.getInstance("SHA-256")
                sha256.update(source.toByteArray())
                // Signum 1 makes BigInteger read the 32 digest bytes as a positive number, and
                // %064x pads to 64 hex digits so leading zeros survive; a digest starting 0x00
                // 0x0a prints as "000a…".
                String.format("%064x", BigInteger(1, sha256.digest()))
            } else {
                val sha512 = MessageDigest.getInstance("SHA-512")
                sha512.update(source.toByteArray())
                // Same conversion for the 64-byte SHA-512 digest, padded to 128 hex digits.
                String.format("%0128x", BigInteger(1, sha512.digest()))
            }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 해쉬 암호화 with Salt 메소드
     * type은 두 가지를 지원한다
     *  1. sha256
     *  2. sha512
     */
    fun saltedHashDigest(source: String, type: String, salt: ByteArray): String? {
        val sourceBytes = source.toByteArray()
        // Holds source followed by salt: a 3-byte source and a 4-byte salt give 7 bytes, with the
        // salt at offsets 3 to 6.
        val dataBytes = ByteArray(sourceBytes.size + salt.size)

        System.arraycopy(sourceBytes, 0, dataBytes, 0, sourceBytes.size)
        System.arraycopy(salt, 0, dataBytes, sourceBytes.size, salt.size)

        try {
            return if (type.equals("sha256", ignoreCase = true)) {
                val sha256 = MessageDigest.getInstance("SHA-256")
                sha256.update(dataBytes)
                String.format("%064x", BigInteger(1, sha256.digest()))
            } else {
                val sha512 = MessageDigest.getInstance("SHA-512")
                sha512.update(dataBytes)
                String.format("%0128x", BigInteger(1, sha512.digest()))
            }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        // Reached only when the digest algorithm is unavailable.
        return null
    }

    /**
     * AES 암호화 메소드
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun aesEncrypt(key: String, value: String): String {
        val ivParamSpec = IvParameterSpec(ByteArray(16))
        // The key string's UTF-8 bytes are the AES key itself, so its length selects AES-128, 192
        // or 256; a 32-character ASCII key gives AES-256.
        val secretKeySpec = SecretKeySpec(key.toByteArray(), "AES")

        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParamSpec)

        // PKCS5 padding adds 1 to 16 bytes, so a 5-byte value becomes 16 bytes and a 16-byte value
        // becomes 32.
        val encryptedBytes = cipher.doFinal(value.toByteArray(Charset.forName("UTF-8")))
        // Commons Codec output has no line breaks; 16 and 32 encrypted bytes become 24 and 44
        // characters.
        return String(Base64.encodeBase64(encryptedBytes))
    }

    /**
     * AES 복호화 메소드
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Reverses aesEncrypt: it needs the same key and IV and the Base64 text that aesEncrypt
     * produced.
     */
    private fun aesDecrypt(key: String, value: String): String {
        val ivParamSpec = IvParameterSpec(ByteArray(16))
        val secretKeySpec = SecretKeySpec(key.toByteArray(), "AES")

        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParamSpec)

        // The decoded bytes must be a multiple of 16, otherwise doFinal throws
        // IllegalBlockSizeException.
        val decryptedBytes = cipher.doFinal(Base64.decodeBase64(value.toByteArray()))
        return String(decryptedBytes, Charset.forName("UTF-8"))
    }
}
