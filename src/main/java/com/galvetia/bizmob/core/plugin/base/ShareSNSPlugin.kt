/*
 * Opens the system share chooser for text, an image, a video or a file described by the call's
 * "param". It reports ERR001 through sendResult when the type is unknown or the intent cannot be
 * built. handleCall stores the activity, reads type, title (default "Share") and callback, fills
 * one ACTION_SEND intent for that type, and wraps it with Intent.createChooser. No success reply
 * is sent; only failures produce a result.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.galvetia.bizmob.core.plugin.BMCPlugin
import java.io.File
import json.*
import json.JsonException
import json.JsonObject2

/**
 * 데이터를 공유할 수 있는 기능
 * <p>
 * see also {@link BMCPlugin}
 */
class ShareSNSPlugin : BMCPlugin() {

    private lateinit var mActivity: Activity

    override fun handleCall(json: JsonObject2?) {
        try {
            // activity!! sits inside try, so a missing activity is caught by the generic Exception
            // branch and reported as ERR001.
            mActivity = activity!!
            val param = json!!.getJsonObject("param")
            val type = param.getString("type")
            var title = "Share"
            if (param.has("title")) {
                title = param.getString("title")
            }
            if (param.has("callback")) {
                callback = param.getString("callback")
            }
            val shareIntent = Intent(Intent.ACTION_SEND)
            if ("text" == type) {
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_TEXT, param.getString("text"))
            } else if ("image" == type) {
                shareIntent.type = "image/*"
                // Image and video strings are parsed as URIs as given, and no read permission is
                // granted for them.
                val photoURI = Uri.parse(param.getString("image"))
                shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
            } else if ("video" == type) {
                shareIntent.type = "video/*"
                val photoURI = Uri.parse(param.getString("video"))
                shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
            } else if ("file" == type) {
                shareIntent.type = "application/*"
                val file = File(param.getString("file"))
                // Turns a file path into a content URI under the authority "<package
                // name>.fileprovider". A path outside that provider's configured roots makes
                // getUriForFile throw IllegalArgumentException, which is reported as ERR001.
                val photoURI = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file)
                shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
                // Lets the receiving app read the content URI it is given.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                val error = JsonObject2()
                error.put("code", "ERR001")
                error.put("message", "Parameter error")
                sendResult(false, JsonObject2(), error)
                // Returning here keeps the chooser from opening for an unknown type.
                return
            }
            mActivity.startActivity(Intent.createChooser(shareIntent, title))
        } catch (e: JsonException) {
            e.printStackTrace()
            val error = JsonObject2()
            error.put("code", "ERR001")
            error.put("message", "Parameter error")
            sendResult(false, JsonObject2(), error)
        } catch (e: Exception) {
            e.printStackTrace()
            val error = JsonObject2()
            error.put("code", "ERR001")
            error.put("message", "Parameter error")
            sendResult(false, JsonObject2(), error)
        }
    }
}
