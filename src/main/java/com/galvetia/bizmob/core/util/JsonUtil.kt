/*
 * Builds request messages as JsonObject2 trees with a "header" and a "body" section, and turns
 * key-value maps or SharedPreferences into a JSON object of encrypted string values. The add and
 * build methods change and return the object they are given, creating one when it is null, so
 * calls can be chained on one message in any order. preferencesToJson feeds mapToJson, which needs
 * BMCManager storage to supply the app key used for encryption.
 */
package com.galvetia.bizmob.core.util

import android.content.SharedPreferences
import com.galvetia.bizmob.core.manager.BMCManager
import app.config.AppConfig
import json.*
import json.JsonException
import json.JsonObject2
import app.log.AppLog

object JsonUtil {

    private const val TAG = "JsonUtil"
    private const val INFO_TEXT = "info_text"
    private const val ERROR_TEXT = "error_text"
    private const val ERROR_CODE = "error_code"
    private const val RESULT = "result"
    private const val TRCODE = "trcode"
    private const val SESSION_ID = "login_session_id"
    private const val IS_CRYPTION = "is_cryption"
    private const val MESSAGE_VERSION = "message_version"

    @JvmStatic
    @Throws(JsonException::class)
    fun addBodyInt(json: JsonObject2?, key: String, value: Int): JsonObject2 {
        // A null input starts a fresh message; otherwise the caller's object is changed in place
        // and returned, not copied.
        val out = json ?: JsonObject2()
        try {
            // An existing "body" is reused, so repeated calls add keys to one section; a new body
            // is attached before it is filled, so the put below still lands in the returned
            // object.
            val body: JsonObject2 = if (out.has("body")) out.getJsonObject("body")
            else JsonObject2().also { out.put("body", it) }
            body.putInt(key, value)
            return out
        } catch (e: JsonException) {
            // The exception is only logged here and then rethrown, so the caller still sees the
            // failure declared by @Throws.
            e.printStackTrace()
            throw e
        }
    }

    @JvmStatic
    @Throws(JsonException::class)
    fun addBodyString(json: JsonObject2?, key: String, value: String?): JsonObject2 {
        val out = json ?: JsonObject2()
        try {
            val body: JsonObject2 = if (out.has("body")) out.getJsonObject("body")
            else JsonObject2().also { out.put("body", it) }
            // A null value is stored as an empty string rather than being left out.
            body.put(key, value ?: "")
            return out
        } catch (e: JsonException) {
            e.printStackTrace()
            throw e
        }
    }

    @JvmStatic
    @Throws(JsonException::class)
    fun addBodyBoolean(json: JsonObject2?, key: String, value: Boolean): JsonObject2 {
        val out = json ?: JsonObject2()
        try {
            val body: JsonObject2 = if (out.has("body")) out.getJsonObject("body")
            else JsonObject2().also { out.put("body", it) }
            body.putBoolean(key, value)
            return out
        } catch (e: JsonException) {
            e.printStackTrace()
            throw e
        }
    }

    @JvmStatic
    @Throws(JsonException::class)
    fun buildHeader(json: JsonObject2?, trcode: String?, sessionId: String?): JsonObject2 {
        val out = json ?: JsonObject2()
        try {
            val header: JsonObject2 = if (out.has("header")) out.getJsonObject("header")
            else JsonObject2().also { out.put("header", it) }
            // Every call resets the result and error fields to a success state, so calling this on
            // an existing message clears any earlier error_code or error_text.
            header.put(SESSION_ID, sessionId)
            header.put(TRCODE, trcode)
            header.put(MESSAGE_VERSION, "1.0.1")
            header.putBoolean(RESULT, true)
            header.put(ERROR_CODE, "")
            header.put(ERROR_TEXT, "")
            header.put(INFO_TEXT, "")
            header.putBoolean(IS_CRYPTION, false)
            return out
        } catch (e: JsonException) {
            e.printStackTrace()
            throw e
        }
    }

    @JvmStatic
    fun mapToJson(map: Map<*, *>): JsonObject2 {
        val json = JsonObject2()
        for ((key, value) in map) {
            // String templates turn any key or value, including null, into text: a null value
            // becomes "null" and an Int 3 becomes "3" before encryption, so the original type is
            // lost.
            val keyText = "$key"
            var valueText = "$value"
            try {
                // The cipher key is the storage app key written twice in a row.
                valueText = AesCipherUtil.encrypt(
                    checkNotNull(BMCManager.getStorage()).appKey +
                            checkNotNull(BMCManager.getStorage()).appKey, valueText
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            json.put(keyText, valueText)
            // 평문 값은 기록하지 않음
            if (AppLog.logLevel < 3) {
                AppLog.info(TAG, "$key")
            }
        }
        return json
    }

    @JvmStatic
    fun preferencesToJson(preferences: SharedPreferences): JsonObject2 {
        // getAll returns every stored preference, so each entry becomes one encrypted string
        // field.
        val map = preferences.all
        return mapToJson(map)
    }
}
