/*
 * Bridges persistent key/value storage between the web layer and the plugin manager. handleCall
 * dispatches on the request id to set, remove or read entries. Set and get both post a task that
 * writes the manager's default preferences into the web view as the script variable
 * bizMOB.PStorage. Remove only changes storage and does not update the web view.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.AppUtil
import com.galvetia.bizmob.core.util.JsonUtil
import json.*
import json.JsonException
import json.JsonObject2

class PStoragePlugin : BMCPlugin() {
    private val COMMAND_ID = "id"
    private val PARAM = "param"
    private val DATA = "data"
    private val KEY = "key"
    private val VALUE = "value"
    /**
     * Holds the last request's param object; it is reassigned by each set or remove call.
     */
    private var param: JsonObject2? = null

    override fun handleCall(c: JsonObject2?) {
        try {
            val command = c!!.getString(COMMAND_ID)

            when (command) {
                "SET_PSTORAGE"    ->  setPStorage(c)
                "REMOVE_PSTORAGE" ->  removePStorage(c)
                "GET_PSTORAGE"    ->  getPStorage(c)
                else                        ->  manager.closeStorage()
            }
        } catch (je: JsonException) {
            je.printStackTrace()
        }
    }

    private fun setPStorage(c: JsonObject2) {
        if( c.has(PARAM))
        {
            param = c.getJSONObject(PARAM)
            val dataArray = param!!.getJSONArray(DATA)
            val count = dataArray.length()
            for (i in 0 until count)
            {
                // Keys and values are stored as strings, so the number 5 is stored as "5".
                manager.putStoredValue(dataArray.getJSONObject(i).get(KEY).toString(), dataArray.getJSONObject(i).get(VALUE).toString())
            }
            // Posted only after all pairs are written, so the web view gets the complete updated
            // preferences.
            handler.post { sendStorageToWeb(this@PStoragePlugin) }
        }
    }

    private fun removePStorage(c: JsonObject2) {
        if(c.has(PARAM)) {
            param = c.getJSONObject(PARAM)

            val dataArray  = param!!.getJSONArray(DATA)
            val length = dataArray.length()
            // Entries of the remove array are bare keys, not key/value objects.
            for(i in 0 until length) {
                manager.removeStoredValue(dataArray.get(i).toString())
            }
        }
    }

    private fun getPStorage(c: JsonObject2) {
        handler.post { sendStorageToView(this@PStoragePlugin) }
    }

    private fun sendStorageToWeb(plugin: PStoragePlugin) {
        val web = plugin.webView
        val preferences = plugin.manager.getDefaultPreferences()
        // Null preferences concatenate as the text "null", so the script runs bizMOB.PStorage =
        // null.
        AppUtil.evaluateJavascript(web, "javascript:bizMOB.PStorage = " + if (preferences != null) JsonUtil.preferencesToJson(preferences) else null)
    }

    private fun sendStorageToView(plugin: PStoragePlugin) {
        val web = plugin.webView
        val preferences = plugin.manager.getDefaultPreferences()
        AppUtil.evaluateJavascript(web, "javascript:bizMOB.PStorage = " + if (preferences != null) JsonUtil.preferencesToJson(preferences) else null)
    }
}
