package com.galvetia.bizmob.plugin.project

import com.amplitude.android.events.BaseEvent
import com.amplitude.core.events.Identify
import com.galvetia.bizmob.burgerking.Init
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.*
import json.JsonObject

/**
 * Each call is dispatched on the "type" in "param", and the outcome is reported through the
 * listener as a "result" boolean under "callback".
 */
class AmplitudePlugin:BMCPlugin() {
    private val TAG: String = AmplitudePlugin::class.java.simpleName

    private var param: JsonObject = JsonObject()
    private var resultData: JsonObject = JsonObject()

    private var type: String = ""

    override fun handleCall(input: JsonObject?) {
        // This lookup runs before the try, so a null input or a missing "param" fails the call
        // without sending the callback.
        param = input!!.getJsonObject("param")
        try {
            if(param.has("callback")){
                callback = param.getString("callback")
            }
            if(param.has("type")){
                type = param.getString("type")
            }
            // An unrecognised type runs no handler and sends no callback.
            if(type == "log_event"){
                logEvent()
            }else if(type== "logout"){
                logout()
            }else if(type== "get_ids"){
                fetchIds()
            }else if(type == "set_user_attribute") {
                setUserAttribute()
            }else if(type == "regist_user_id") {
                registUserId()
            }
        } catch (e: Exception) {
            // Each handler catches its own exceptions, so this only reports failures while reading
            // "callback" or "type".
            e.printStackTrace()
            resultData.putBoolean("result", false)
            listener!!.execute("callback", callback, resultData)
        }
    }

    private fun fetchIds() {
        try {
            // If Init.getAmplitude() returns null, both ids come back null while result is still
            // true.
            val sessionId = Init.getAmplitude()?.getSessionId()
            val deviceId: String? = Init.getAmplitude()?.getDeviceId()
            resultData.putBoolean("result", true)
            resultData.putValue("session_id",sessionId)
            resultData.putValue("device_id",deviceId)
        } catch (e: Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
        } finally {
            listener!!.execute("callback", callback, resultData)
        }
    }

    private fun logout() {
        try {
            // With no Amplitude client, nothing is reset but result is still true.
            Init.getAmplitude()?.reset()
            resultData.putBoolean("result", true)
        } catch (e: Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
        } finally {
            listener!!.execute("callback", callback, resultData)
        }
    }

    private fun registUserId() {
        try {
            var userId : String? = ""
            if(param.has("user_id")) {
                userId = param.getString("user_id")
            }
            // A missing or blank user_id is refused with result false, and the current user id is
            // left unchanged.
            if (userId != null && !userId.isBlank()) {
                Init.getAmplitude()?.setUserId(userId)
                resultData.putBoolean("result", true)
            } else {
                resultData.putBoolean("result", false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
        } finally {
            listener!!.execute("callback", callback, resultData)
        }
    }

    private fun logEvent() {
        try {
            if(param.has("data")) {
                val data = param.getJsonObject("data")
                val eventName = data.getString("event_name")
                val property = data.getJsonObject("properties")

                val eventProperties = mutableMapOf<String, Any?>()
                // keys() yields untyped values, hence the cast. opt copies each property value as
                // stored.
                for(key in property.keys()) {
                    eventProperties[key as String] = property.opt(key)
                }
                // The Android BaseEvent is held as the core type that track accepts.
                val event: com.amplitude.core.events.BaseEvent = BaseEvent()
                event.eventType = eventName
                event.eventProperties = eventProperties
                Init.getAmplitude()?.track(event)
                resultData.putBoolean("result", true)
            } else {
                resultData.putBoolean("result", false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
        } finally {
            // This sends the callback on every path out of the try.
            listener!!.execute("callback", callback, resultData)
        }
    }

    private fun setUserAttribute() {
        try {
            if(param.has("data")) {
                val data = param.getJsonObject("data")
                val keys = data.keys()
                val identify = Identify()
                for(key in keys) {
                    // A key whose value is null throws here, so no attributes are sent and result
                    // is false.
                    identify.set(key as String, data.opt(key)!!)
                }
                Init.getAmplitude()?.identify(identify)
                resultData.putBoolean("result", true)
            } else {
                resultData.putBoolean("result", false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
        } finally {
            listener!!.execute("callback", callback, resultData)
        }

    }
}
