/*
 * Uploads local files as one multipart POST to the storage server's "upload/" endpoint and reports
 * the JSON reply to the request's callback. uploadFiles shows a progress dialog, adds one file
 * part per "list" entry and updates the dialog's percentage as bytes are sent. It then runs the
 * request synchronously and, on HTTP 200, passes the parsed body to listener. A missing file, a
 * non-200 status or any other failure is thrown to handleCall, which sends a PLG001 error and
 * dismisses the dialog. All dialog work is posted through handler. httpRetrofitHandler offers the
 * same success reporting for Retrofit responses.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.app.ProgressDialog
import android.util.Log
import com.google.gson.JsonObject
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.AppUtil
import com.galvetia.bizmob.core.util.http.HttpClientProvider
import app.file.FileUtil
import app.log.AppLog
import app.resource2.ResourceIds
import java.io.File
import java.io.FileNotFoundException
import java.nio.charset.Charset
import org.apache.http.HttpStatus
import org.apache.http.client.HttpClient
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.mime.HttpMultipartMode
import org.apache.http.entity.mime.content.FileBody
import org.apache.http.util.EntityUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import json.*
import json.JsonException
import json.JsonObject2

/**
 * <pre>
 * UploadPlugin
</pre> *
 *
 */
class UploadPlugin : BMCPlugin() {
    private lateinit var mActivity: Activity
    /**
     * Assigned only in handleCall's error path, where it is used to recover the callback name.
     */
    private var param: JsonObject2? = null
    /**
     * Highest percentage posted to the dialog so far, so the dialog is updated only when the
     * whole-number percentage rises.
     */
    private var progress = 0
    /**
     * On a successful response, the Gson body's JSON text is parsed into JsonObject2, wrapped by
     * AppUtil.buildResult and delivered to listener, and then the dialog is dismissed. An
     * unsuccessful response posts buildHttpErrorResponse to handler instead.
     */
    private var httpRetrofitHandler: Callback<JsonObject> = object : Callback<JsonObject> {
        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            try {
                if (response.isSuccessful) {
                    Log.i("httpRetrofitHandler", "success")
                    Log.d("body==>", "" + response.body())
                    Log.d("isSuccessful==>", "" + response.isSuccessful)
                    Log.d("message==>", "" + response.message())
                    Log.d("raw==>", "" + response.raw())
                    Log.d("raw().networkResponse()", "" + response.raw().networkResponse)
                    AppLog.debug("TAG", "HttpResponse response obj = " + response.body())
                    // A body that is not valid JSON raises JsonException, which is caught below;
                    // in that case no callback is sent.
                    val builderResult = AppUtil.buildResult(true, JsonObject2(response.body().toString()), "")
                    listener!!.execute("callback", callback, builderResult)

                    postProgressMessage("DISMISS_PROGRESS")
                } else {
                    AppLog.debug("TAG", "response 실패")
                    handler.post(Runnable { buildHttpErrorResponse(response) })

                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()

            } catch (e1: JsonException) {
                e1.printStackTrace()
            }
        }

        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            TODO("Not yet implemented")
        }

        // Assembles a {header, body} object whose header holds result false and an error_code made
        // by prefixing the status. For example, status 404 gives "HE0404".
        private fun buildHttpErrorResponse(response: Response<JsonObject>) {
            val builderResult = JsonObject2()
            val jsonHeader = JsonObject2()

            try {
                builderResult.put("header", jsonHeader)
                builderResult.put("body", JsonObject2())
                jsonHeader.put("result", false)
                jsonHeader.put("error_code", "HE0" + response.code())
                jsonHeader.put("error_text", "HTTP Response Error")
            } catch (e: JsonException) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Dialog changes run later through handler.post rather than on the calling thread, which in
     * uploadFiles is also the thread doing blocking network I/O.
     */
    private fun postProgressMessage(action: String) {
        val plugin = this
        handler.post { handleProgressMessage(action, plugin) }
    }


    /**
     * Acts only when dialog is non-null and assumes it is a ProgressDialog. Any action other than
     * the two known strings is ignored.
     */
    private fun handleProgressMessage(action: String?, plugin: UploadPlugin) {

        if (action == "SHOW_PROGRESS") {
            if (plugin.dialog != null) {

                plugin.dialog!!.setTitle("")
                (plugin.dialog as ProgressDialog).setMessage(plugin.mActivity.getString(
                    ResourceIds.getStringId(plugin.mActivity, "pleaseWait")))
                (plugin.dialog as ProgressDialog).show()
            }
        } else if (action == "DISMISS_PROGRESS") {
            // The progress value is reset to 0 before dismissing, so the next upload starts from
            // an empty bar.
            if (plugin.dialog != null) {
                (plugin.dialog as ProgressDialog).setProgress(0)
                (plugin.dialog as ProgressDialog).dismiss()
            }
        }
    }


    /**
     * Blocks until the server answers. Throws on a missing file, a JSON error, an I/O failure or a
     * non-200 status, so callers must catch; handleCall does.
     */
    fun uploadFiles(json: JsonObject2?) {
        val param = json!!.getJsonObject("param")

        // Throws if storage is null. The URL is the server URL with "upload/" appended.
        val uploadUrl = manager.getStorage()!!.getServerUrl() + "upload/"
        AppLog.info("UploadPlugin", "uploadURL: " + uploadUrl)
        val list = param.getJsonArray("list")

        postProgressMessage("SHOW_PROGRESS")

        // Browser-compatible multipart with UTF-8 part headers; the null argument is passed in the
        // boundary position.
        val reqEntity = ProgressMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
            null,
            Charset.forName("UTF-8"),
            object : ProgressMultipartEntity.ProgressListener {
                override fun onProgress(transferred: Long, totalSize: Float) {
                    try {
                        // A transfer count of 0 marks a new upload and resets the baseline, so a
                        // previous upload's 100 does not suppress updates.
                        if (transferred == 0L) {
                            progress = transferred.toInt()
                        }
                        // Long divided by Float is computed in floating point. For example, 512
                        // bytes of 2048f gives 25; it is posted only if greater than progress.
                        val percent = (transferred / totalSize * 100).toInt()
                        if (progress < percent) {
                            handler.post(Runnable {
                                if (dialog != null) {
                                    (dialog as ProgressDialog).setProgress(percent)
                                }
                            })
                            progress = percent
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            })


        // Each list entry must provide file_name, source_path and source_path_type. The path is
        // resolved through FileUtil before it is checked.
        for (i in 0 until list.length()) {

            val uploadFile = list.getJsonObject(i)
            val fileName = uploadFile.getString("file_name")
            val sourcePath = uploadFile.getString("source_path")
            val sourcePathType = uploadFile.getString("source_path_type")
            val destName = FileUtil.resolvePath(sourcePathType!!, sourcePath!!)
            val file = File(destName)
            // A single missing file aborts the whole upload before any request is sent.
            if (!file.exists()) {
                throw FileNotFoundException()
            }
            // Each file becomes a part named by the entry's file_name.
            val partName = String(fileName!!.toByteArray(charset("UTF-8")), charset("UTF-8"))
            AppLog.info("UploadPlugin", "status code = " + fileName + " : " + partName)
            reqEntity.addPart(partName,
                FileBody(file))

        }


        val request: HttpEntityEnclosingRequestBase = HttpPost(uploadUrl)

        request.entity = reqEntity


        val httpClient: HttpClient = HttpClientProvider.getHttpClient()

        // Runs synchronously on the calling thread.
        val response = httpClient.execute(request)
        val statusCode: Int = response.statusLine.statusCode


        AppLog.info("UploadPlugin", "status code = " + statusCode)
        if (HttpStatus.SC_OK == statusCode) {
            // The body is read as UTF-8 and must be a JSON object, or the JsonObject2 constructor
            // throws into handleCall's catch.
            val resultContent: String = EntityUtils.toString(response.entity, "UTF-8")
            postProgressMessage("DISMISS_PROGRESS")
            // The callback name is read straight from param here, not from the callback field.
            val callback = param.getString("callback")
            val builderResult = AppUtil.buildResult(true, JsonObject2(resultContent), "")
            listener!!.execute("callback", callback, builderResult)

        } else {
            throw Exception("Http Error $statusCode")
        }
    }

    public override fun handleCall(json: JsonObject2?) {

        try {
            mActivity = activity!!

            val id: String = json!!.getString("id")

            // Other ids are ignored and no result is sent.
            if (id == "UPLOAD_FILE") {
                uploadFiles(json)
            }
        } catch (e: Exception) {
            e.printStackTrace()

            val error = JsonObject2()

            try {
                // Re-reads param only to recover the callback name. If that fails, the finally
                // block still sends the error object, possibly without code or message.
                param = json!!.getJsonObject("param")
                if (param!!.has("callback")) {
                    callback = param!!.getString("callback")
                }

                error.put("code", "PLG001")
                error.put("message", "Unknown error")
            } catch (e1: JsonException) {
                e1.printStackTrace()
            } finally {
                sendResult(false, JsonObject2(), error)
            }

            try {
                // The dialog is dismissed after the error result is sent.
                postProgressMessage("DISMISS_PROGRESS")
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }
        }
    }


}
