/*
 * Keeps device-registration state in the settings preferences from BMCManager and builds the
 * registration request for the server. Every accessor uses BMCInit.context and the preferences
 * with !!, so both must be available before any call, or a NullPointerException follows. Writes
 * use commit, which saves synchronously before returning.
 */
package com.galvetia.bizmob.core.util

import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import app.log.AppLog
import json.*
import json.JsonException
import json.JsonObject2

object DeviceRegistHelper {
    private const val TAG = "DeviceRegistUtil"
    const val DEVICE_REGIST = "DEVICE_REGIST"
    const val AUTH_NO = "AUTH_NO"
    const val DEVICE_TYPE = "DEVICE_TYPE"
    const val MANUAL_NUMBER = "MANUAL_NUMBER"

    @JvmStatic
    val authNo: String?
        get() {
            val applicationContext = BMCInit.context
            return BMCManager.getSettingsPreferences(
                applicationContext!!
            )!!.getString(AUTH_NO, null)
        }

    @JvmStatic
    val isDeviceRegistered: Boolean
        get() {
            // Registered means a non-empty DEVICE_REGIST value; a missing key reads as the empty
            // default and so counts as not registered.
            val applicationContext = BMCInit.context
            return BMCManager.getSettingsPreferences(applicationContext!!)!!.getString(
                DEVICE_REGIST,
                ""
            ) != ""
        }

    @JvmStatic
    fun buildRegistRequest(
        phoneNumber: String?,
        authNo: String?,
        device_id: String?
    ): JsonObject2? {
        // If any JsonUtil call throws JsonException, the trace is printed and json keeps its last
        // assigned value, which is null only when the header step failed.
        var json: JsonObject2? = null
        try {
            json = JsonUtil.buildHeader(null, "ZZ0005", "1")
            json = JsonUtil.addBodyString(json, "phone_number", phoneNumber)
            json =
                JsonUtil.addBodyString(json, "auth_no", authNo)
            json =
                JsonUtil.addBodyString(json, "device_id", device_id)
        } catch (e: JsonException) {
            e.printStackTrace()
        }
        // The request carries the auth number, so only its presence is logged
        AppLog.info(TAG, if (json == null) "null" else "regist request created")
        return json
    }

    /**
     * Writes under AUTH_NO, the same key the authNo getter reads back.
     */
    @JvmStatic
    fun setAuthNo(password: String?) {
        val applicationContext = BMCInit.context
        BMCManager.getSettingsPreferences(applicationContext!!)!!.edit().putString(
            AUTH_NO,
            password
        ).commit()
    }

    @JvmStatic
    fun setDeviceRegist(password: String?) {
        val applicationContext = BMCInit.context
        BMCManager.getSettingsPreferences(applicationContext!!)!!.edit().putString(
            DEVICE_REGIST,
            password
        ).commit()
    }

    @JvmStatic
    fun saveDeviceTypeAndNumber(deviceType: String?, manualNumber: String?) {
        val applicationContext = BMCInit.context
        val preferences = BMCManager.getSettingsPreferences(applicationContext!!)!!
        // The two values are committed in separate edits, so each is written on its own and one
        // can be saved without the other.
        preferences.edit().putString(
            DEVICE_TYPE,
            deviceType
        ).commit()
        preferences.edit().putString(
            MANUAL_NUMBER,
            manualNumber
        ).commit()
    }
}
