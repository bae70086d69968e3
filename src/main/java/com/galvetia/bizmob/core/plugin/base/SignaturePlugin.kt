/*
 * Launches SignatureActivity to capture a signature and returns what it produces through
 * sendCallback. handleCall reads the callback, the target path (optionally resolved through
 * FileUtil.resolvePath with target_path_type), width, height and orientation, and passes them as
 * intent extras. handleActivityResult matches the same request code and, on OK or cancel, posts
 * handling of the returned "message" extra, which is parsed as a JSON object. Parameter errors are
 * only logged, and the activity is launched anyway with whatever values were read before the
 * failure.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.Intent
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.signature.SignatureActivity
import app.file.FileUtil
import json.*
import json.JsonObject2
import app.log.AppLog

/**
 * 서명을 받을수 있는 기능
 * <p>
 * see also {@link BMCPlugin}
 */
class SignaturePlugin : BMCPlugin() {

    private lateinit var mActivity: Activity

    override fun handleCall(json: JsonObject2?) {
        // This sits outside the try block, so a missing activity throws out of handleCall before
        // anything is launched.
        mActivity = activity!!
        val intent = Intent(mActivity, SignatureActivity::class.java)

        var width = 128
        var height = 64
        var filepathToStore = ""
        var orientation = ""

        try {
            val param = json!!.getJsonObject("param")

            // "callback" is required. If it is missing, the catch below is reached at once, and
            // the intent goes out with target_path "", width 128, height 64 and orientation "".
            callback = param.getString("callback")

            if (param.has("target_path")) {
                filepathToStore = param.getString("target_path")
            }

            // Path resolution is skipped when target_path is empty.
            if (param.has("target_path_type") && filepathToStore.length > 0) {
                val target_path_type = param.getString("target_path_type")
                filepathToStore = FileUtil.resolvePath(target_path_type, filepathToStore)
            }

            if (param.has("width")) {
                width = param.getInt("width")
            }

            if (param.has("height")) {
                height = param.getInt("height")
            }
            // Orientation falls back to "land" only when the key is absent. An earlier exception
            // leaves it as "".
            orientation = if (param.has("orientation")) {
                param.getString("orientation")
            } else {
                //default = "land"
                "land"
            }
        } catch (e: Exception) {
            AppLog.error("", "response::fail::$e")
        }
        intent.putExtra("target_path", filepathToStore)
        intent.putExtra("width", width)
        intent.putExtra("height", height)
        intent.putExtra("orientation", orientation)

        // This request code must match the one tested in handleActivityResult, or the result is
        // never delivered.
        launchIntent(intent, 23256)
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.handleActivityResult(requestCode, resultCode, result)
        // Any other request code is handled only by the super call.
        if ((requestCode == 23256 && resultCode == Activity.RESULT_OK) || (requestCode == 23256 && resultCode == Activity.RESULT_CANCELED)) {
            handler.post {
                handleSignatureResult(result!!, this@SignaturePlugin)
            }
        }
    }

    companion object {
        private fun handleSignatureResult(result: Intent, plugin: SignaturePlugin) {
            // The "message" extra is parsed as a JSON object and passed to sendCallback on the
            // handler's thread.
            val signedData = result.getStringExtra("message")
            plugin.sendCallback(JsonObject2(signedData))
        }
    }
}
