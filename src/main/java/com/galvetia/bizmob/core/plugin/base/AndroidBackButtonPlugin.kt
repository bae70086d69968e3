/*
 * Sets whether the hosting fragment handles the back button itself. Only request id
 * ADD_EVENT_BACKBUTTON with a param reads useBackEvent, and any other id or a missing param stores
 * false. JSON errors are printed and no result is sent.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.plugin.BMCPlugin
import app.fragment.BmcFragment
import json.*
import json.JsonException
import json.JsonObject2

class AndroidBackButtonPlugin : BMCPlugin() {

    public override fun handleCall(request: JsonObject2?) {
        try {
            var isBackEvent = false
            if (request!!.getString("id") == "ADD_EVENT_BACKBUTTON") {
                if (request.has("param")) {
                    val param = request.getJsonObject("param")
                    isBackEvent = param.getBoolean("useBackEvent")
                }
            }

            if (fragment != null) {
                (fragment as BmcFragment?)!!.backAction = isBackEvent
            }
        } catch (e: JsonException) {
            e.printStackTrace()
        }

    }
}
