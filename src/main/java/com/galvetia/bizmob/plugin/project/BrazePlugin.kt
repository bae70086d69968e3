/*
 * Bridges JSON calls from the hybrid layer to the Braze SDK. handleCall reads a "type" and a
 * "data" object from the call's "param" and dispatches to one private handler. Each handler logs
 * an event or purchase, sets a user attribute, changes or reads the user id, or sets the push
 * subscription. Every handler replies by putting a boolean "result" into resultData and passing it
 * to listener.execute with the stored callback name. The handlers read the fields param, paramData
 * and mActivity, so handleCall must fill them before it dispatches, and most handlers end by
 * requesting an immediate data flush.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import app.log.AppLog
import com.braze.Braze
import com.braze.enums.NotificationSubscriptionType
import com.braze.models.outgoing.BrazeProperties
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.*
import json.JsonObject2
import java.math.BigDecimal

class BrazePlugin : BMCPlugin() {
    private val TAG = BrazePlugin::class.java.simpleName
    private lateinit var mActivity: Activity
    /**
     * param, paramData and resultData are fields that outlive a call. paramData keeps the previous
     * call's "data" when a later call has none. Keys put into resultData, such as "user_id", stay
     * in later replies.
     */
    private var param = JsonObject2()
    private var resultData = JsonObject2()
    private var paramData = JsonObject2()
    override fun handleCall(call: JsonObject2?) {
        // Runs on every call, whatever its type: it clears any custom in-app message listener and
        // asks the SDK to display an in-app message.
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(null)
        BrazeInAppMessageManager.getInstance().requestDisplayInAppMessage()
        param = call!!.getJsonObject("param")
        var type = ""
        try {
            mActivity = activity!!
            if (param.containsKey("callback")) {
                // Stores the reply target in the inherited callback field. When a call has no
                // callback key, the value from an earlier call is used again.
                callback = param.getString("callback")
            }
            if (param.containsKey("type")) type = param.getString("type")
            if (param.containsKey("data")) {
                paramData = param.getJsonObject("data")
            }
            // Only these three types may run without a "data" object, because they read from param
            // itself or read nothing. Every other type with empty data answers false at once.
            // Example: {type: "log_event"} with no data replies {result: false} without calling
            // the SDK.
            if (type != "regist_user_id" && type != "retrieve_user_id" && type != "set_push_status" && paramData.length() < 1) {
                resultData.putBoolean("result", false)
                listener!!.execute("callback", callback, resultData)
                return
            }
            // A type that matches no branch sends no callback at all.
            when (type) {
                "log_event" -> logCustomEvent()
                "retrieve_user_id" -> retrieveUserId()
                "set_user_attribute" -> setUserAttribute()
                "regist_user_id" -> registerUserId()
                "set_push_status" -> setPushStatus()
                "log_purchase_data" -> logPurchaseData()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Catches failures while reading param or assigning the activity. The handlers catch
            // their own exceptions and reply from inside.
            resultData.putBoolean("result", false)
            listener!!.execute("callback", callback, resultData)
        }
    }

    private fun retrieveUserId() {
        try {
            // currentUser!! turns a missing user into an exception, which the catch below reports
            // as result false.
            val userId =
                Braze.getInstance(mActivity).currentUser!!.userId
            resultData.putBoolean("result", true)
            resultData.put("user_id", userId)
            listener!!.execute("callback", callback, resultData)
        } catch (e: Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
            listener!!.execute("callback", callback, resultData)
        }
    }

    private fun registerUserId() {
        try {
            var userId = ""
            // user_id is read from param, not from data, which is why this type passes the
            // empty-data check. When the key is missing, changeUser receives an empty string.
            if (param.containsKey("user_id")) {
                userId = param.getString("user_id")
            }
            Braze.getInstance(mActivity).changeUser(userId)
            // Requests an immediate flush so the user change is sent now, not on the SDK's own
            // schedule.
            Braze.getInstance(mActivity).requestImmediateDataFlush()
            resultData.putBoolean("result", true)
            listener!!.execute("callback", callback, resultData)
        } catch (e: Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
            listener!!.execute("callback", callback, resultData)
        }
    }

    private fun logCustomEvent() {
        try {
            val eventName = paramData.getString("event_name")
            // properties is optional. A missing key falls back to an empty object, which selects
            // the logCustomEvent overload without properties.
            val properties = if (paramData.containsKey("properties")) {
                paramData.getJsonObject("properties")
            } else {
                JsonObject2()
            }
            if (properties.length() < 1) {
                Braze.getInstance(mActivity).logCustomEvent(eventName)
            } else {
                val brazeProperties = BrazeProperties()
                val keyset = properties.keys()
                // Copies each JSON entry into BrazeProperties with the value exactly as
                // properties.get returns it.
                while (keyset.hasNext()) {
                    val key = keyset.next() as String
                    brazeProperties.addProperty(key, properties.get(key))
                }
                Braze.getInstance(mActivity).logCustomEvent(eventName, brazeProperties)
                // Only the branch with properties requests a flush. An event without properties is
                // left to the SDK's own upload timing.
                Braze.getInstance(mActivity).requestImmediateDataFlush()
            }
            resultData.putBoolean("result", true)
            listener!!.execute("callback", callback, resultData)
        } catch (e: Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
            listener!!.execute("callback", callback, resultData)
        }
    }

    private fun logPurchaseData() {
        try {
            val productId = paramData.getString("product_id")
            val currency = paramData.getString("currency")
            val price = paramData.getDouble("price")
            val quantity = paramData.getInt("quantity")
            // BigDecimal(Double) keeps the exact binary value of the double, so a price of 0.1
            // becomes 0.1000000000000000055511151231257827..., not 0.1.
            val decimalPrice = BigDecimal(price)
            val properties = if (paramData.containsKey("properties")) paramData.getJsonObject("properties") else JsonObject2()
            if (properties.length() < 1) {
                Braze.getInstance(mActivity).logPurchase(productId, currency, decimalPrice, quantity)
            } else {
                val brazeProperties = BrazeProperties()
                val keyset = properties.keys()
                while (keyset.hasNext()) {
                    val key = keyset.next() as String
                    brazeProperties.addProperty(key, properties.get(key))
                }
                Braze.getInstance(mActivity).logPurchase(productId, currency, decimalPrice, quantity, brazeProperties)
            }
            // The flush runs for both branches, unlike in logCustomEvent.
            Braze.getInstance(mActivity).requestImmediateDataFlush()
            resultData.putBoolean("result", true)
            listener!!.execute("callback", callback, resultData)
        } catch (e: Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
            listener!!.execute("callback", callback, resultData)
        }
    }

    private fun setPushStatus() {
        try {
            // push_state comes from param, not data, so set_push_status works with an empty data
            // object.
            val state = param.getString("push_state")
            // A state other than these three changes nothing, but the method still flushes and
            // answers true.
            when (state) {
                "subscribed" -> Braze.getInstance(mActivity).currentUser!!
                    .setPushNotificationSubscriptionType(NotificationSubscriptionType.SUBSCRIBED)
                "unsubscribed" -> Braze.getInstance(mActivity).currentUser!!
                    .setPushNotificationSubscriptionType(NotificationSubscriptionType.UNSUBSCRIBED)
                "optedin" -> Braze.getInstance(mActivity).currentUser!!
                    .setPushNotificationSubscriptionType(NotificationSubscriptionType.OPTED_IN)
            }
            Braze.getInstance(mActivity).requestImmediateDataFlush()
            resultData.putBoolean("result", true)
            listener!!.execute("callback", callback, resultData)
        } catch (e: Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
            listener!!.execute("callback", callback, resultData)
        }
    }

    private fun setUserAttribute() {
        try {
            val attributeKey = paramData.getString("attribute_key")
            // The type is lowercased, so "Integer" and "integer" choose the same branch. "date" is
            // sent as a plain string attribute.
            val type = paramData.getString("attribute_type")!!.lowercase()
            when (type) {
                "string", "date" -> {
                    val attributeValue = paramData.getString("attribute_value")
                    AppLog.debug(TAG, "attributeValue.String: $attributeValue")
                    // currentUser?. skips the call when there is no current user, and the reply is
                    // still true.
                    Braze.getInstance(mActivity).currentUser?.setCustomUserAttribute(attributeKey!!, attributeValue)
                }

                "boolean" -> {
                    val attributeValue = paramData.getBoolean("attribute_value")
                    AppLog.debug(TAG, "attributeValue.Boolean: $attributeValue")
                    Braze.getInstance(mActivity).currentUser?.setCustomUserAttribute(attributeKey!!, attributeValue)
                }

                "integer" -> {
                    val attributeValue = paramData.getInt("attribute_value")
                    AppLog.debug(TAG, "attributeValue.Integer: $attributeValue")
                    Braze.getInstance(mActivity).currentUser?.setCustomUserAttribute(attributeKey!!, attributeValue)
                }

                "double" -> {
                    val attributeValue = paramData.getDouble("attribute_value")
                    AppLog.debug(TAG, "attributeValue.Double: $attributeValue")
                    Braze.getInstance(mActivity).currentUser?.setCustomUserAttribute(attributeKey!!, attributeValue)
                }

                "array" -> {
                    val attributeValue =
                        paramData.getJsonArray("attribute_value")
                    // Builds a String array the same length as the JSON array, with one optString
                    // per index.
                    val resultValue = Array(attributeValue.length()) { i ->
                        attributeValue.optString(i)
                    }
                    AppLog.debug(TAG, "attributeValue.Array: $resultValue")
                    Braze.getInstance(mActivity).currentUser?.setCustomAttributeArray(attributeKey!!, resultValue)
                }
            }
            // A type outside these branches sets nothing, but the method still flushes and replies
            // true.
            Braze.getInstance(mActivity).requestImmediateDataFlush()
            resultData.putBoolean("result", true)
            listener!!.execute("callback", callback, resultData)
        } catch (e: Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
            listener!!.execute("callback", callback, resultData)
        }
    }

}
