/*
 * Opens an image in the in-app viewer activity and reports the outcome to a script callback.
 * handleCall reads the request's param object, resolves one final file path and stores it in
 * imagePath. If that file is missing, it sends a failure result at once. Otherwise it launches
 * ImageViewerActivity with request code 23257, and handleActivityResult passes the viewer's
 * returned message to the same callback. The callback name is kept in the inherited field between
 * the two calls.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.Intent
import app.file.FileUtil
import app.resource2.ImageLoader
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.image.ImageViewerActivity
import json.*
import json.JsonException
import json.JsonObject2

class ImageViewPlugin : BMCPlugin() {
    private lateinit var mActivity : Activity
    private val PARAM = "param"
    /**
     * Final absolute path sent to the viewer; it is overwritten on every call.
     */
    private var imagePath : String = ""

    override fun handleCall(request : JsonObject2?)
    {
        var target_path = ""
        var isExternal = false
        var orientation = ""
        var source_path = ""
        var source_path_type = ""

        try
        {
            mActivity = activity!!

            val json_param = request!!.getJSONObject(PARAM)

            // Every key is optional, so absent keys keep the empty or false defaults above;
            // callback is the inherited field that handleActivityResult reads later.
            if(json_param.has("target_path"))    target_path = json_param.getString("target_path")
            if(json_param.has("is_external"))    isExternal = json_param.getBoolean("is_external")
            if(json_param.has("callback"))    callback = json_param.getString("callback")
            if(json_param.has("source_path"))    source_path = json_param.getString("source_path")
            if(json_param.has("source_path_type"))   source_path_type = json_param.getString("source_path_type")
            if(json_param.has("orientation")) orientation = json_param.getString("orientation")
        }
        catch (e: JsonException)
        {
            e.printStackTrace()
            // A missing param object or a mistyped value ends the call here, with no viewer and no
            // callback.
            return
        }

        try
        {
            // Path resolution: an external path gets the external storage root prepended unless it
            // already contains it; otherwise a non-empty source_path wins via FileUtil.resolvePath
            // and target_path is ignored; otherwise ROOT_PATH is prepended, so "a/b.png" becomes
            // ImageLoader.ROOT_PATH + "a/b.png".
            if(isExternal) {
                if(!target_path.contains(android.os.Environment.getExternalStorageDirectory().absolutePath)) {
                    target_path = android.os.Environment.getExternalStorageDirectory().absolutePath + "/" + target_path
                }
            }
            else {
                if(source_path.isNotEmpty()) {
                    target_path = FileUtil.resolvePath(source_path_type, source_path)
                } else {
                    if(!target_path.contains(ImageLoader.ROOT_PATH))
                        target_path =  ImageLoader.ROOT_PATH + target_path
                }
            }

            imagePath = target_path

            val intent = Intent(mActivity, ImageViewerActivity::class.java)
            intent.putExtra("imgPath",imagePath)
            intent.putExtra("orientation",orientation)
            intent.putExtra("callback",callback)
            intent.putExtra("useCloseButton",true)
            // A missing file skips the viewer and answers with result false and error code
            // FILE001.
            if(!FileUtil.fileExists(imagePath)) {
                try
                {
                    var resultMessage = JsonObject2()
                    resultMessage.putBoolean("result", false)

                    var fileJson = JsonObject2()
                    fileJson.put("file_path", imagePath)

                    var errorJson = JsonObject2()
                    errorJson.put("code", "FILE001")
                    errorJson.put("message", "File not exist")

                    resultMessage.put("error", errorJson)

                    listener!!.execute("callback", callback, resultMessage)
                }
                catch (e: JsonException)
                {
                    e.printStackTrace()
                }
            } else{
                // handleActivityResult receives this request code when the viewer closes.
                launchIntent(intent, 23257)
            }
        }
        catch(e:Exception) {
            e.printStackTrace()
        }
    }

    override fun handleActivityResult(requestCode : Int, resultCode : Int, data : Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)

        // The viewer must return its result as JSON text in the "message" extra, which is
        // forwarded to the callback unchanged.
        var json = JsonObject2(data!!.getStringExtra("message"))
        listener!!.execute("callback", callback, json)
    }
}
