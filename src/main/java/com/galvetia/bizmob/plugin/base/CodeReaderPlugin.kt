/*
 * Starts a barcode capture screen from a plugin call and reports the scanned text back. handleCall
 * reads a callback name and an orientation choice from the "param" object, then launches
 * CaptureActivity with the scanner request code. handleActivityResult later parses the returned
 * intent and sends either a cancel error or a callback holding the contents. The callback set in
 * handleCall must be in place before the result arrives.
 */
package com.galvetia.bizmob.plugin.base

import android.app.Activity
import android.content.Intent

import com.google.zxing.integration.android.IntentIntegrator
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.journeyapps.barcodescanner.CaptureActivity

import json.*
import json.JsonException
import json.JsonObject2

class CodeReaderPlugin : BMCPlugin() {

    private lateinit var mActivity: Activity

    override fun handleCall(callArgs: JsonObject2?) {
        try {
            mActivity = activity!!

            // Without "param" or its "callback" key, nothing is launched and no result is ever
            // sent.
            if (callArgs!!.has("param")) {
                val param = callArgs.getJsonObject("param")

                if (param.has("callback")) {
                    callback = param.getString("callback")

                    // "0" = follow the sensor, "1" = portrait, "2" = landscape
                    var orientation = "1"
                    // A missing type or any other value keeps portrait ("1").
                    if (param.has("type")) {
                        val type = param.getString("type")
                        if (type == "auto") {
                            orientation = "0"
                        } else if (type == "land" || type == "horizontal" || type == "landscape") {
                            orientation = "2"
                        }
                    }

                    // Only sensor mode leaves rotation unlocked; for example, type "land" gives
                    // "2" and locked true.
                    val locked = orientation != "0"

                    val intent = Intent(mActivity, CaptureActivity::class.java)
                    intent.putExtra("SCAN_ORIENTATION_LOCKED", locked)
                    intent.putExtra("orientation", orientation)

                    launchIntent(intent, IntentIntegrator.REQUEST_CODE)
                }
            }
        } catch (e: JsonException) {
            e.printStackTrace()
        }

    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

        // A null result means the request code isn't the scanner's, so the base class handles it.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)

        if (result != null) {
            if (resultCode == Activity.RESULT_CANCELED) {
                val json = JsonObject2()
                json.put("code", "ERR002")
                json.put("message", "User canceled")

                sendResult(false, JsonObject2(), json)
                return
            }

            if (requestCode == IntentIntegrator.REQUEST_CODE) {
                // Null contents become an empty string, so result_value is always a string.
                val strResult = result.contents ?: ""
                val json = JsonObject2()
                try {
                    json.put("result", true)
                    json.put("result_value", strResult)
                } catch (e: JsonException) {

                    e.printStackTrace()
                }

                sendCallback(json)
            }

        } else {
            super.handleActivityResult(requestCode, resultCode, intent)
        }
    }


}
