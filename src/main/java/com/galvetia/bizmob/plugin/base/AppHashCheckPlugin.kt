/*
 * Reads this package's signatures, hashes the first one with SHA-256, and sends the hash with the
 * app key and OS type in a ZZ0008 request through REQUEST_TR. The answer comes later, from the
 * executor, with the server header's result and error_text. Any exception before sending answers
 * result false with the exception's text.
 */
package com.galvetia.bizmob.plugin.base

import android.content.pm.PackageManager
import android.util.Base64
import app.log.AppLog
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.plugin.PluginExecutor
import com.galvetia.bizmob.core.util.JsonUtil
import json.*
import json.JsonObject2
import java.security.MessageDigest

/**
 * APP_HASH_CHECK: sends the SHA-256 of this app's signing certificate (Base64) to the app server
 * as ZZ0008, which knows the released builds' hashes. Answers {result} and, on a failure,
 * {error_text}.
 */
class AppHashCheckPlugin : BMCPlugin() {
    private val TAG = "AppHashCheckPlugin"

    override fun handleCall(request: JsonObject2?) {
        try {
            val context = activity!!
            @Suppress("DEPRECATION")
            val signatures = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
            // Only the first signature is hashed; an app with none fails here and answers false.
            val signature = signatures?.firstOrNull() ?: throw IllegalStateException("This app has no signature.")
            // NO_WRAP keeps line breaks out of the value; the 32 digest bytes give 44 Base64
            // characters.
            val hash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()), Base64.NO_WRAP)
            // Each JsonUtil call returns the updated message, so every result is reassigned.
            var message = JsonUtil.buildHeader(null, "ZZ0008", "")
            message = JsonUtil.addBodyString(message, "app_key", manager.getStorage()!!.appKey)
            message = JsonUtil.addBodyString(message, "os_type", "Android")
            message = JsonUtil.addBodyString(message, "app_hash", hash)
            val param = JsonObject2().put("message", message).put("trcode", "ZZ0008").put("read_timeout", 10000).put("progress", false)
            manager.executeNativeCall("REQUEST_TR", JsonObject2().put("param", param), object : PluginExecutor {
                override fun execute(type: String?, callbackName: String?, reply: JsonObject2?) {
                    val header = reply!!.getJsonObject("header")
                    sendCallback(JsonObject2().putBoolean("result", header.getBoolean("result")).put("error_text", header.optString("error_text")))
                }
            })
        } catch (e: Exception) {
            AppLog.error(TAG, "app hash check failed: $e")
            sendCallback(JsonObject2().putBoolean("result", false).put("error_text", e.toString()))
        }
    }
}
