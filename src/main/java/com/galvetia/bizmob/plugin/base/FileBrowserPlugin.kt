/*
 * Opens a system document picker filtered by MIME types and returns the chosen file's local path,
 * name and sizes to the script callback. handleCall maps each entry of param.types to a MIME type
 * appended to a semicolon-joined string, then splits it into EXTRA_MIME_TYPES on a GET_CONTENT
 * chooser. handleActivityResult resolves the content URI to a file path, swaps HEIC or HEIF files
 * for a JPEG copy, and reports the result. A cancelled pick or a launch with no handler becomes an
 * error result.
 */
package com.galvetia.bizmob.plugin.base

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.log.AppLog
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.util.FilePathResolver
import java.io.File
import java.io.FileOutputStream
import path.AppPathProvider
import json.*
import json.JsonException
import json.JsonObject2

class FileBrowserPlugin : BMCPlugin() {

    private lateinit var mActivity: Activity
    private val TAG = FileBrowserPlugin::class.java.simpleName

    private val REQUEST_CODE = 6384

    private var type = "*/*"

    override fun handleCall(call: JsonObject2?) {
        try {
            mActivity = activity!!

            val param = call!!.getJsonObject("param")
            if (param.hasKey("callback")) {
                callback = param.getString("callback")
            }

            val intent = Intent(Intent.ACTION_GET_CONTENT)
            if (param.hasKey("types")) {
                // Reset so entries accumulate only from this call's list.
                type = ""
                val types = param.getJsonArray("types")
                for (i in 0..types.length() - 1) {
                    if (types.getString(i).equals("ppt")) {
                        type += "application/vnd.ms-powerpoint;"
                    } else if (types.getString(i).equals("pptx")) {
                        type += "application/vnd.openxmlformats-officedocument.presentationml.presentation;"
                    } else if (types.getString(i).equals("xls")) {
                        type += "application/vnd.ms-excel;"
                    } else if (types.getString(i).equals("doc")) {
                        type += "application/msword;"
                    } else if (types.getString(i).equals("docx")) {
                        type += "application/vnd.openxmlformats-officedocument.wordprocessingml.document;"
                    } else if (types.getString(i).equals("text")) {
                        type += "text/*;"
                    } else if (types.getString(i).equals("pdf")) {
                        type += "application/pdf;"
                    } else if (types.getString(i).equals("image")) {
                        type += "image/*;"
                    } else if (types.getString(i).equals("video")) {
                        type += "video/*;"
                    } else {
                        type = "*/*;"
                    }
                }
            }
            AppLog.debug(TAG, "type: $type")
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, type.split(";").filter { it.isNotEmpty() }.toTypedArray())
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            val chooser = Intent.createChooser(intent, "file")

            try {
                // ActivityNotFoundException is caught right here and reported as PLG001, so it
                // never reaches the outer ERR001 handler.
                launchIntent(chooser, REQUEST_CODE)
            } catch (e: ActivityNotFoundException) {
                val result = JsonObject2()
                try {
                    result.put("code", "PLG001")
                    result.put("message", "There is no supported file browser.")
                } catch (e2: JsonException) {
                    e2.printStackTrace()
                }
                sendResult(false, JsonObject2(), result)
            }

        } catch (e: Exception) {
            // Any other exception from this call, such as from the !! checks or reading param,
            // ends it with ERR001.
            e.printStackTrace()
            val error = JsonObject2()
            try {
                error.put("code", "ERR001")
                error.put("message", "Parameter error.")
            } catch (e2: JsonException) {
                e2.printStackTrace()
            }
            sendResult(false, JsonObject2(), error)
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Both a different request code and a non-OK result code go to the ERR002 branch below.
        if (requestCode == REQUEST_CODE && Activity.RESULT_OK == resultCode) {

            val result = JsonObject2()
            try {
                // A file that can't be read or converted is reported as PLG001.
                val contentUri = data!!.data!!
                var filePath = FilePathResolver.getPath(mActivity, contentUri)
                val file = File(filePath!!)
                var filename = file.name
                var size = file.length()
                // Kept so the caller still sees the source file's size after a conversion replaces
                // size.
                val originSize = size

                // HEIC/HEIF images are converted to a JPEG copy
                if (filename.endsWith(".heic", ignoreCase = true)
                    || filename.endsWith(".heif", ignoreCase = true)
                ) {
                    val fileDir = AppPathProvider.getDirectory()

                    // The millisecond timestamp names the copy, so each conversion writes a
                    // separate file in the app directory.
                    val jpgFile = File(fileDir, System.currentTimeMillis().toString() + ".jpg")
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    FileOutputStream(jpgFile).use { out ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        out.flush()
                    }
                    // Frees the decoded pixels once they are written; only the JPEG file is
                    // reported onward.
                    bitmap.recycle()

                    filePath = jpgFile.toString()
                    filename = jpgFile.name
                    size = jpgFile.length()
                }

                result.putBoolean("result", true)
                result.put("uri", filePath)
                result.put("filename", filename)
                result.putLong("size", size)
                result.putLong("originSize", originSize)

                AppLog.debug(TAG, "resultData: $result")
                // Success goes straight to the listener with result=true inside the object, not
                // through sendResult.
                listener!!.execute("callback", callback, result)
            } catch (e: Exception) {
                e.printStackTrace()
                val error = JsonObject2()
                error.put("code", "PLG001")
                error.put("message", "Unknown error")
                sendResult(false, JsonObject2(), error)
            }

        } else {
            val result = JsonObject2()
            try {
                result.put("code", "ERR002")
                result.put("message", "User canceled.")
            } catch (e2: JsonException) {
                e2.printStackTrace()
            }

            sendResult(false, JsonObject2(), result)
        }
        // The base handler runs after this plugin's own handling, for every request code.
        super.handleActivityResult(requestCode, resultCode, data)
    }
}
