/*
 * Shows a toast with param.message, long when param.duration is exactly "long" and short
 * otherwise. The toast is posted through handler, errors are only printed, and no result is sent
 * back.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.widget.Toast
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.*
import json.JsonException
import json.JsonObject2

/**
 * 토스트 메시지를 보여줌
 * <p>
 * see also {@link BMCPlugin}
 */
class ShowMessagePlugin : BMCPlugin() {

    private lateinit var mActivity: Activity

    override fun handleCall(json: JsonObject2?) {
        try {
            // A missing activity or a null json throws here and is only printed, so no toast
            // appears.
            mActivity = activity!!
            val param = json!!.getJsonObject(PARAM)
            var message = ""
            if (param.has("message")) {
                message = param.getString("message")
            }
            var tmpDuration = ""
            if (param.has("duration")) {
                tmpDuration = param.getString("duration")
            }
            // Any duration value other than "long", including a missing one or "LONG", gives
            // LENGTH_SHORT.
            val duration = if ("long" == tmpDuration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            val finalMessage = message
            // The toast is created and shown inside the posted runnable, on the handler's thread,
            // after handleCall has already returned.
            handler.post(
                    Runnable {
                        Toast.makeText(
                                mActivity,
                                finalMessage,
                                duration
                        ).show()
                    }
            )
        } catch (e: JsonException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val PARAM = "param"
    }
}
