/*
 * Opens a local file, either in the in-app image viewer or in whatever external app handles its
 * MIME type, and reports the outcome through sendResult. handleCall resolves the requested path
 * and keeps it in target_path so that handleActivityResult can report it later. Image files launch
 * ImageViewerActivity with request code 23257. Other files get an ACTION_VIEW intent with code
 * 23258. handleActivityResult tells the two apart by that code: the viewer's returned JSON is
 * forwarded, and an external app's return is always reported as success.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import app.file.FileUtil
import app.log.AppLog
import app.resource2.ResourceIds
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider
import com.galvetia.bizmob.core.view.image.ImageViewerActivity
import java.io.File
import java.util.Locale
import json.*
import json.JsonException
import json.JsonObject2

class OpenFilePlugin : BMCPlugin() {
    private lateinit var mActivity : Activity
    private val TAG = "OpenFilePlugin"
    /**
     * Field rather than local because handleActivityResult puts it into the result as file_path.
     */
    private var target_path = ""

    override fun handleCall(request : JsonObject2?)
    {
        try
        {
            mActivity = activity!!

            val json_param = request!!.getJSONObject("param")

            if(json_param.has("target_path"))    target_path = json_param.getString("target_path")

            val target_path_type = if(json_param.has("target_path_type")) json_param.getString("target_path_type") else ""

            // An absent type is passed to FileUtil.resolvePath as the empty string.
            target_path = FileUtil.resolvePath(target_path_type, target_path)

            try
            {
                if(File(target_path).exists()) {
                    // Images stay in the app; the viewer's returned message becomes the result in
                    // handleActivityResult.
                    if (FileUtil.isImageFile(target_path)) {
                        //and is image
                        val intent = Intent(mActivity, ImageViewerActivity::class.java)
                        intent.putExtra("imgName", target_path)
                        intent.putExtra("useCloseButton", true)
                        launchIntent(intent, 23257)
                    } else {
                        val file = File(target_path)
                        var uri: Uri
                        // Files under external storage use a plain file URI; other files are
                        // turned into a URI under the local provider authority.
                        if ( target_path.contains(android.os.Environment.getExternalStorageDirectory().absolutePath) ) {
                            uri = Uri.fromFile(file)
                        } else {
                            val uriString = Uri.fromFile(file).toString()
                            // Drops the first getUriPrefix().length + 7 characters of the file URI
                            // string and keeps the remaining path for the content URI.
                            val pathAfterAuthority = uriString.substring(BMCLocalFileProvider.getUriPrefix().length + 7)
                            uri = Uri.parse("content://" + BMCLocalFileProvider.getLocalFileAuthority() + "/" + pathAfterAuthority)
                        }
                        val intent = Intent(android.content.Intent.ACTION_VIEW)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra("modal", false)

                        var mime_type = FileUtil.getMimeType(target_path)
                        val ext = FileUtil.getFileExtension(target_path).lowercase(Locale.getDefault())

                        // The "hwp" extension always gets its own MIME type, whatever
                        // FileUtil.getMimeType returned.
                        if(ext == "hwp")    mime_type = "application/hwp"

                        // From Android N on, the URI chosen above is replaced with one from the
                        // app's ".fileprovider" authority, and the receiving app is granted read
                        // and write access to it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(mActivity, mActivity.packageName + ".fileprovider", file)
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        }
                        intent.setDataAndType(uri, mime_type)
                        AppLog.info(TAG, uri.toString())
                        AppLog.info("OA2", "mime_type:$mime_type")

                        try
                        {
                            launchIntent(intent, 23258)
                        }
                        catch(e : ActivityNotFoundException) {
                            // When no app can open the type, the user sees a toast made of the
                            // MIME type followed by a localized install prompt, and no result is
                            // sent.
                            val message = mime_type + mActivity.getString(ResourceIds.getStringId(mActivity, "txt_please_install"))
                            handler.post {
                                Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                } else {
                    AppLog.info(TAG, "File Not found : $target_path")
                    var fileJson = JsonObject2()
                    var errorJson = JsonObject2()
                    fileJson.put("file_path", target_path)
                    errorJson.put("code", "FILE001")
                    errorJson.put("message", "File not exist")
                    // A missing file reports result false with error code FILE001 and the file
                    // path.
                    sendResult(false,fileJson,errorJson)
                }
            }
            catch(e: Exception) {
                e.printStackTrace()
            }
        }
        catch(e:Exception) {
            e.printStackTrace()
        }
    }

    override fun handleActivityResult(requestCode : Int, resultCode : Int, data : Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)

        var json = JsonObject2()
        json.put("file_path", target_path)

        // Request codes match the two launches in handleCall; any other code sends nothing.
        when (requestCode)  {
            23257 ->    try {
                // If parsing fails, json keeps only file_path from above.
                json = JsonObject2(data!!.getStringExtra("message"))
            } catch (e: JsonException) {
                e.printStackTrace()
            }
            23258 ->    {
                sendResult(true, json, null)
                return
            }
            else ->    return
        }
        // The success flag is taken from the "result" field of the viewer's returned JSON.
        sendResult(json.getBoolean("result"), json, null)
    }
}
