/*
 * Returns BMCManager's plugin list under the key list to the callback named in param. Nothing is
 * sent when param or callback is absent, and a JsonException is only printed.
 */
package com.galvetia.bizmob.plugin.base

import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.*
import json.JsonException
import json.JsonObject2

class GetRegisteredCallIdsPlugin: BMCPlugin() {

    override fun handleCall(call: JsonObject2?) {
        try {
            if (call!!.hasKey("param")) {
                val param = call.getJsonObject("param")

                if (param.hasKey("callback")) {
                    val callback = param.getString("callback")
                    val result = JsonObject2()
                    result.put("list", BMCManager.getPluginList())
                    listener!!.execute("callback", callback, result)
                }
            }
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }
}
