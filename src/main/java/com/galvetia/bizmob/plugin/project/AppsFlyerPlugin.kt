/*
 * Forwards JSON calls to the AppsFlyer SDK for event logging and customer user ID registration.
 * handleCall stores the current activity, callback name and type, then picks a handler.
 * registUserId replies in its finally block, while logEvent replies later from the SDK's request
 * listener, or at once if building the request throws.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.galvetia.bizmob.core.plugin.BMCPlugin
import app.log.AppLog
import json.*
import json.JsonObject

class AppsFlyerPlugin : BMCPlugin() {
    private val TAG: String = AppsFlyerPlugin::class.java.simpleName

    private var param: JsonObject = JsonObject()
    private val resultData = JsonObject()

    /**
     * Defaults to "log_event", so a first call without "type" logs an event; later calls without
     * it reuse the last type.
     */
    private var type = "log_event"


    override fun handleCall(input: JsonObject?) {
        param = input!!.getJsonObject("param")

        try {

            // Must be set before dispatch because logEvent reads its application context; the
            // lateinit field would throw if read unset.
            mActivity = activity!!

            if (param.has("callback")) {
                callback = param.getString("callback")
            }

            if (param.has("type")) {
                type = param.getString("type")
            }

            when (type) {
                "log_event" -> logEvent()
                "regist_user_id" -> registUserId()
            }

        } catch (e: Exception) {
            // Failures caught here send no callback, and an unknown type also gets no reply.
            e.printStackTrace()
        }
    }

    private fun registUserId() {
        try {

            val userID = param.getString("user_id")
            AppsFlyerLib.getInstance().setCustomerUserId(userID)

            resultData.putBoolean("result", true)

        } catch (e: Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
        } finally {
            listener!!.execute("callback", callback, resultData)
        }
    }

    private fun logEvent() {
        try {
            val data = param.getJsonObject("data")
            val eventName = data.getString("event_name")
            val property = data.getJsonObject("properties")
            // Properties are flattened into a map of top-level keys because the SDK call takes a
            // map, not the JSON object.
            val eventProperties = HashMap<String, Any?>()
            for(key in property.keys()) {
                eventProperties[key as String] = property.opt(key)
            }

            // The reply is sent from onSuccess or onError when the SDK finishes the request, not
            // when this method returns.
            AppsFlyerLib.getInstance().logEvent(mActivity.applicationContext, eventName, eventProperties, object:
                AppsFlyerRequestListener {
                override fun onSuccess() {
                    AppLog.debug(TAG, "logEvent success!")
                    resultData.putBoolean("result", true)
                    listener!!.execute("callback", callback, resultData)
                }

                override fun onError(errorCode: Int, errorDesc: String) {
                    AppLog.error(TAG, "logEvent error!")
                    resultData.putBoolean("result", false)
                    listener!!.execute("callback", callback, resultData)
                }

            })

        } catch (e: Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
            listener!!.execute("callback", callback, resultData)
        }
    }

    private lateinit var mActivity: Activity

}
