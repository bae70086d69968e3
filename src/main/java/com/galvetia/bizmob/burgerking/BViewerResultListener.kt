/*
 * Writes every result object passed back by the viewer connection to the debug log under the
 * "Init" tag, and does nothing else with it.
 */
package com.galvetia.bizmob.burgerking

import app.log.AppLog
import app.log.JsEventDispatcher
import json.*
import json.JsonObject2

class BViewerResultListener : JsEventDispatcher.ResultListener {
    override fun onResultData(resultData: JsonObject2) {
        AppLog.debug("Init", "BMViewer resultData : $resultData")
    }
}
