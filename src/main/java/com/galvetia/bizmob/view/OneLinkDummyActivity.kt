/*
 * Short-lived activity that waits for the AppsFlyer deep-link result, turns it into a JSON string
 * and hands it to the JavaScript function bkr.deepLink. When fragments are registered in
 * BMCInit.fragmentList, the newest one receives the call in its web view. When none are, the
 * launcher activity is started with the callback and payload as intent extras. Every status ends
 * in delivery followed by finish, except a FOUND result whose handling throws, which is only
 * logged.
 */
package com.galvetia.bizmob.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLinkResult
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.util.AppUtil
import com.galvetia.bizmob.util.WindowFlagHelper

import java.net.URLDecoder

import app.fragment.BmcFragment
import app.log.AppLog
import app.resource2.ResourceIds
import json.*
import json.JsonObject2

class OneLinkDummyActivity : Activity() {
    private val TAG = OneLinkDummyActivity::class.java.simpleName
    /**
     * Last callback and payload, written just before each delivery.
     */
    private var callback = ""
    private var data: String? = null

    private fun deliverDeepLink(callback: String?, data: String?) {
        if (BMCInit.fragmentList.size > 0) {
            // The last element of the list is treated as the fragment to notify; `activity!!`
            // throws if that fragment is detached.
            val fragment = BMCInit.fragmentList[BMCInit.fragmentList.size - 1]
            fragment.activity!!.runOnUiThread { runJavascriptCallback(fragment, data, callback) }
        } else {
            val intent = Intent(this, BMCInit.LAUNCHER_ACTIVITY)
            // An empty callback adds no extra, while an empty data string is still added because
            // only null is skipped.
            if (!TextUtils.isEmpty(callback)) {
                intent.putExtra("external_callback", callback)
            }
            if (data != null) {
                intent.putExtra("external_data", data)
            }
            startActivity(intent)
        }
    }

    private fun runJavascriptCallback(fragment: BmcFragment, data: String?, callback: String?) {
        // Nothing runs without a web view or with null data; empty data still calls the function,
        // e.g. callback "bkr.deepLink" with "" gives "javascript:bkr.deepLink();".
        if (fragment.fWebView != null && data != null) {
            AppLog.debug("startActivity", "javascript:" + callback + "(" + data + ");")
            AppUtil.evaluateJavascript(fragment.fWebView,
                "javascript:" + callback + "(" + data + ");")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.debug(TAG, "OneLinkDummyActivity : onCreate")
        WindowFlagHelper.setStatusBarColor(this,
            ResourceIds.getResourceId(this, "color", "transparent"))
        AppsFlyerLib.getInstance().subscribeForDeepLink { deepLinkResult: DeepLinkResult ->
            when (deepLinkResult.status) {
                DeepLinkResult.Status.FOUND -> {
                    try {
                        AppLog.debug(TAG,
                            "Deep Link Found : " + deepLinkResult.deepLink)
                        val deepLink = deepLinkResult.deepLink
                        var data: String? = ""
                        val scheme = deepLink.getStringValue("scheme")

                        // A custom-scheme link with no deep-link value is read from the launching
                        // intent's URI instead of from AppsFlyer fields.
                        if (scheme == "exampleapp"
                            && deepLink.deepLinkValue == null) {
                            val uri = intent.data
                            // Used only to check that something follows the scheme; a null URI
                            // leaves data as "".
                            val webString =  uri?.toString()?.replace("exampleapp" + "://",
                                "")
                            // Query parameters of the launching URI become the JSON payload
                            if (!webString.isNullOrBlank()) {
                                val tokenStrArrayList  = uri.toString().split("?")
                                val tokenString = URLDecoder.decode(tokenStrArrayList.getOrElse(1) { "" }, "UTF-8")
                                val webStringArrayList = tokenString.split("&")
                                val jsonObject = JsonObject2()
                                for (i in webStringArrayList.indices) {
                                    val strValueArrayList = webStringArrayList[i].split("=")
                                    // Pieces without exactly one "=", such as "flag" or "a=b=c",
                                    // are dropped.
                                    if (strValueArrayList.size == 2) {
                                        jsonObject.put(strValueArrayList[0],
                                            strValueArrayList[1])
                                    }
                                }
                                data = jsonObject.toString()
                            }
                        } else {
                            // Otherwise the payload keeps the deep-link value as "path" and the
                            // whole deep-link object as "data".
                            val jsonObject = JsonObject2()
                            jsonObject.put("path", deepLink.deepLinkValue)
                            jsonObject.put("data", deepLink)
                            data = jsonObject.toString()
                        }
                        callback = "bkr.deepLink"
                        this.data = data

                        AppLog.debug(TAG,
                            "callback: $callback, data: $data")
                        deliverDeepLink(callback, data)
                        finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Even when no link is found, the page is still called, with an empty payload, so
                // it always gets an answer.
                DeepLinkResult.Status.NOT_FOUND -> {
                    AppLog.info(TAG, "Deep Link Not Found")
                    callback = "bkr.deepLink"
                    data = ""
                    deliverDeepLink(callback, data)
                    finish()
                }
                else -> {
                    AppLog.debug(TAG,
                        "There was an error getting Deep Link data: " + deepLinkResult.error)
                    callback = "bkr.deepLink"
                    data = ""
                    deliverDeepLink(callback, data)
                    finish()
                }
            }
        }
    }
}
