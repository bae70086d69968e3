/*
 * Handles application-level requests. Id EXIT_APP, or no id at all, deletes the download directory
 * under the local file provider prefix and relaunches the launcher activity with a kill_type extra
 * that defaults to "exit", and this path sends no result. Any other id sets the session timeout
 * from param and reports the value SessionObserver then holds. JSON errors reply with ERR001 and
 * any other exception with PLG001, each with an otherwise empty result object.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.Intent
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider
import com.galvetia.bizmob.core.util.session.SessionObserver
import app.file.FileUtil
import json.*
import json.JsonException
import json.JsonObject2
import app.log.AppLog
import java.io.File

class ApplicationPlugin : BMCPlugin() {
    private lateinit var mActivity: Activity
    private val TAG: String = "ApplicationExitPlugin"

    override fun handleCall(request: JsonObject2?) {
        try {
            // Throws when the plugin has no activity; the generic catch then sends PLG001.
            mActivity = activity!!
            val id: String = if (request!!.has("id")) request.getString("id") else "EXIT_APP"

            if ("EXIT_APP" == id) {
                var killType: String? = "exit"
                val deleteDir: String = BMCLocalFileProvider.getUriPrefix() + "download/"
                val mFile: File = File(deleteDir)
                if (mFile.exists()) {
                    FileUtil.deleteFile(mFile)
                    AppLog.info(TAG, "delete : " + BMCLocalFileProvider.getUriPrefix() + "download/")
                }

                if (request.has("param")) {
                    val parameter = request.getJsonObject("param")

                    if (parameter.has("kill_type")) {
                        killType = parameter.getString("kill_type")
                    }
                }
                val i = Intent(mActivity, BMCInit.LAUNCHER_ACTIVITY)
                i.putExtra("kill_type", killType)
                // With both flags, if the launcher activity is already in the task, the activities
                // above it are finished and it receives the intent as a new intent, so no second
                // instance is created.
                i.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                mActivity.startActivity(i)
            } else {
                val resultInfo = JsonObject2()
                val param = request.getJsonObject("param")

                // A missing value means 1800. A negative one, such as -1, skips setTime, so the
                // reply carries the timeout already in force, while 0 is accepted.
                val sessionTimeout = if (param.has("session_timeout")) param.getInt("session_timeout") else 1800
                if (sessionTimeout >= 0) SessionObserver.setTime(sessionTimeout)
                resultInfo.put("session_timeout", SessionObserver.getTime())
                sendResult(true, resultInfo, null)
            }
        } catch (e: JsonException) {
            e.printStackTrace()
            val errorInfo = JsonObject2()
            errorInfo.put("code", "ERR001")
            errorInfo.put("message", "Parameter error")
            sendResult(false, JsonObject2(), errorInfo)
        } catch (e: Exception) {
            e.printStackTrace()
            val errorInfo = JsonObject2()
            errorInfo.put("code", "PLG001")
            errorInfo.put("message", "Unknown error")
            sendResult(false, JsonObject2(), errorInfo)
        }
    }
}
