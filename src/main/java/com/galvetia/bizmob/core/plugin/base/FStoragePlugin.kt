/*
 * Keeps a key/value store in step with JavaScript through the plugin's manager. The call's id
 * chooses between setting entries, removing keys, or clearing everything. After a set, the whole
 * stored preference map is converted to JSON and assigned to a script global in the web view,
 * posted through handler so the page sees the new state. Removals and clears do not push this
 * update.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.AppUtil
import com.galvetia.bizmob.core.util.JsonUtil
import json.*
import json.JsonException
import json.JsonObject2

/**
 * FStorage와 인터페이스하기 위한 플러그인 구현 클래스
 */
class FStoragePlugin : BMCPlugin() {

    private var param: JsonObject2? = null

    private val COMMAND_ID = "id"
    private val PARAM = "param"
    private val DATA = "data"
    private val KEY = "key"
    private val VALUE = "value"

    /**
     * FStorage와 인터페이스하기 위한 플러그인<br></br>
     *
     * SET_FSTORAGE: param.data 배열의 key/value 값을 FStorage에 설정한다.<br></br>
     * REMOVE_FSTORAGE: param.data 배열에 담긴 key를 FStorage에서 삭제한다.
     */
    public override fun handleCall(args: JsonObject2?) {
        try {
            val command = args!!.getString(COMMAND_ID)

            if (command == "SET_FSTORAGE") {
                setFStorage(args)

            } else if (command == "REMOVE_FSTORAGE") {
                removeFStorage(args)

            } else {
                // Any other id, including an unknown one, clears all stored values.
                manager.clear()
            }

        } catch (e: JsonException) {
            e.printStackTrace()
        }

    }

    private fun setFStorage(args: JsonObject2?) {
        if (args!!.has(PARAM)) {
            param = args.getJSONObject(PARAM)
            val data = param!!.getJSONArray(DATA)
            val len = data.length()

            for (i in 0..len - 1) {
                // Each data element must be an object with key and value; toString turns numbers
                // or booleans into their text form.
                val key = data.getJSONObject(i).get(KEY).toString()
                val value = data.getJSONObject(i).get(VALUE).toString()

                manager.putValue(key, value)
            }

            // Posted so the script runs through the handler after every value has been stored.
            handler.post { injectFStorage(this) }
        }
    }

    private fun removeFStorage(args: JsonObject2?) {
        if (args!!.has(PARAM)) {
            param = args.getJSONObject(PARAM)
            val data = param!!.getJSONArray(DATA)
            val len = data.length()

            for (i in 0..len - 1) {
                // For removal, data is a plain array of keys rather than of objects.
                val key = data.get(i).toString()

                manager.removeValue(key)
            }
        }
    }

    companion object {

        /**
         * FStorage값을 injection한다.
         */
        private fun injectFStorage(plugin: FStoragePlugin) {
            val view = plugin.webView
            val builder = StringBuilder()
            val preferences = plugin.manager.getPreferences()
            AppUtil.evaluateJavascript(view,
                    builder.append("javascript:bizMOB.FStorage = ")
                            .append(preferences?.let { JsonUtil.preferencesToJson(it) }).toString())
        }
    }
}
