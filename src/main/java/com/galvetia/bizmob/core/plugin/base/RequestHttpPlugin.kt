/*
 * Performs one HTTP request described by a JSON call and reports the outcome through sendResult.
 * handleCall reads url, method, callback, progress, data and header from the "param" object, opens
 * an HttpURLConnection, writes the JSON body if there is one, and then reads the status code. A
 * 200 or 201 reply is read in full, parsed as a JSON object and returned under response_data
 * together with response_code. Any other status, a JSON failure or an I/O failure is reported as a
 * failure object with a code and a message, and the progress dialog is always dismissed in
 * finally.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.http.BaseHttpService
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import json.*
import json.JsonException
import json.JsonObject2
import app.log.AppLog

/**
 * 대표api 서비스를 요청
 * <br>https 요청도 처리
 * <p>
 * see also {@link BMCPlugin}
 */
class RequestHttpPlugin : BMCPlugin() {

    /**
     * Uses this instance's toString() result as the log tag, so the tag is tied to the plugin
     * object rather than being a fixed string.
     */
    private val TAG: String = toString()

    /**
     * Showing and dismissing both go through handler.post, so they run in the order they were
     * posted, and the dismiss posted in finally comes after any earlier show.
     */
    private fun postShowProgress() {
        handler.post {
            showProgressDialog(this@RequestHttpPlugin)
        }
    }

    private fun postDismissProgress() {
        handler.post {
            dismissProgressDialog(this@RequestHttpPlugin)
        }
    }

    /**
     * json must be non-null and must contain "param" with "url". JsonException is mapped to ERR001
     * and IOException to PLG001. A NullPointerException from json!! matches neither catch, so only
     * the finally block runs.
     */
    override fun handleCall(json: JsonObject2?) {
        try {
            val param = json!!.getJsonObject("param")
            val url = param.getString("url")
            var method = "POST"
            if (param.has("method")) {
                // The method defaults to POST and is upper-cased with the default locale, so "get"
                // becomes "GET".
                method = param.getString("method").uppercase(Locale.getDefault())
            }
            if (param.has("callback")) {
                // The callback is stored before any sendResult call, so every reply from this
                // call, including an error reply, uses it.
                callback = param.getString("callback")
            }
            if (param.has("progress") && param.getBoolean("progress")) {
                postShowProgress()
            }
            var data: ByteArray? = null
            if (param.has("data")) {
                // The body is the serialized text of the data object, encoded by toByteArray as
                // UTF-8. For example, {"a":1} gives 7 bytes and a Content-Length of "7".
                val strData = param.getJsonObject("data").toString()
                data = strData.toByteArray()
            }

            // create url connection
            val urlCon = URL(url).openConnection() as HttpURLConnection
            // set properties
            urlCon.doInput = true
            urlCon.useCaches = false
            // HttpURLConnection reads both of these timeouts as milliseconds.
            urlCon.connectTimeout = BaseHttpService.getConnectionTimeout().toInt()
            urlCon.readTimeout = BaseHttpService.getSocketTimeout().toInt()
            urlCon.requestMethod = method
            // Entries from "header" are set later and replace same-named properties, so a caller
            // can override this Content-Type.
            urlCon.setRequestProperty("Content-Type", "application/json")

            // set sending data size
            if (data != null) {
                // doOutput has to be set before outputStream is requested further down.
                urlCon.doOutput = true
                urlCon.setRequestProperty("Content-Length", "" + data.size)
            }

            // set headers
            if (param.has("header")) {
                val header = param.getJsonObject("header")
                val iter = header.keys()
                while (iter.hasNext()) {
                    val key = iter.next()
                    // Each header value is read with getString, so a value that cannot be read as
                    // a string throws JsonException and the call ends as ERR001 before anything is
                    // sent.
                    urlCon.setRequestProperty(key.toString(), header.getString(key.toString()))
                }
            }

            // if data is present
            if (data != null) {
                // send data
                val out: OutputStream = urlCon.outputStream
                out.write(data)
                out.close()
            }

            // get response status code
            val responseCode = urlCon.responseCode
            AppLog.debug(TAG, "responseCode = $responseCode")
            // Only 200 and 201 count as success. A 204, for example, takes the else branch and
            // produces HERR001.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                val result = JsonObject2()
                // get InputStream
                val inputStream: InputStream? = urlCon.inputStream    // use getInputStream when 200 returned
                if (inputStream != null) {
                    val baos = ByteArrayOutputStream()
                    var bytesRead: Int
                    val buffer = ByteArray(1024)
                    // Copies the body in 1024-byte chunks until read returns -1.
                    while (inputStream.read(buffer, 0, 1024).also { bytesRead = it } != -1) {
                        baos.write(buffer, 0, bytesRead)
                    }
                    // get response data as byte[]
                    val byteArray = baos.toByteArray()
                    // string format
                    val strResult = String(byteArray)
                    // json format
                    val responseJSON: JsonObject2 = JsonObject2(strResult)
                    AppLog.debug(TAG, "responseJSON = $responseJSON")
                    // The body must parse as a JSON object. An array or an empty body throws
                    // JsonException in the parse above, so a 200 reply can still end as ERR001.
                    result.put("response_data", responseJSON)
                }
                result.put(
                        "response_code",
                        responseCode
                )
                sendResult(true, result, null)
            } else {
                val error = JsonObject2()
                error.put("code", "HERR001")
                error.put("message", "HTTP Response Error")
                error.put("response_code", responseCode)
                // On failure the result data is an empty object, and the HTTP status travels
                // inside the error object.
                sendResult(false, JsonObject2(), error)
            }

            // disconnect
            urlCon.disconnect()
        } catch (e: JsonException) {
            e.printStackTrace()
            val error = JsonObject2()
            error.put("code", "ERR001")
            error.put("message", "Parameter error")
            sendResult(false, JsonObject2(), error)
        } catch (e: IOException) {
            // Covers a malformed URL, connect or read timeouts, and stream failures. The
            // disconnect call above is not reached on these paths.
            e.printStackTrace()
            val error = JsonObject2()
            error.put("code", "PLG001")
            error.put("message", "Unknown error")
            sendResult(false, JsonObject2(), error)
        } finally {

            // ui change
            postDismissProgress()
        }
    }

    companion object {
        /**
         * Does nothing when there is no dialog or the dialog is not showing.
         */
        private fun dismissProgressDialog(plugin: RequestHttpPlugin) {
            if (plugin.secondaryDialog != null && plugin.secondaryDialog!!.isShowing) {
                plugin.secondaryDialog!!.dismiss()
            }
        }

        private fun showProgressDialog(plugin: RequestHttpPlugin) {
            if (plugin.secondaryDialog != null) {
                plugin.secondaryDialog!!.show()
            }
        }
    }
}
