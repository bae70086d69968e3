/*
 * Opens the system share sheet for a URL taken from the web request and reports success as soon as
 * the chooser has been started. The url travels as plain text in EXTRA_TEXT and also serves as the
 * chooser title.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import android.content.Intent
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.*
import json.JsonException
import json.JsonObject2

/**
 *
 * @param String url  공유할 url
 * @param Function callback
 * @param Boolean result success or fail
 * @param JsonObject data 결과값
 * @param JsonObject error 에러정보
 *
 */
class ShareUrlPlugin : BMCPlugin() {
    private lateinit var mActivity: Activity

    override fun handleCall(request: JsonObject2?) {
        try {
            mActivity = activity!!
            val param = request!!.getJsonObject("param")

            var callback: String
            var url = ""

            if (param.has("callback")) {
                callback = param.getString("callback")
                // A supplied callback is stored in the inherited callback field; without one, that
                // field keeps whatever it held before.
                this.callback = callback
            }
            if (param.has("url")) {
                url = param.getString("url")
            }
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_TEXT, url)
            intent.type = "text/plain"
            mActivity.startActivity(Intent.createChooser(intent, url))
            sendResult(true, JsonObject2(), null)
        } catch (e: JsonException) {
            e.printStackTrace()
            val error = JsonObject2()
            error.put("code", "ERR001")
            error.put("message", "Parameter error")
            sendResult(false, JsonObject2(), error)
        }
    }
}
