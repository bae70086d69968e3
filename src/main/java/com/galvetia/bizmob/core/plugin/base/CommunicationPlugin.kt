/*
 * Sends one transaction request to the server over Retrofit and hands the server's reply, or an
 * error object, to the listener under the caller's callback name. handleCall reads the request
 * parameters into fields, shows an optional progress dialog, adds authorization headers and, when
 * encrypted communication is on, encrypts the message body. It then enqueues either a plain JSON
 * call or a multipart call carrying files. httpRetrofitHandler reads the same fields (trCode,
 * callback, progress) when the reply arrives, dismisses the dialog and decrypts the reply when
 * needed. Every error path builds the same shape: a header with result false, error_code and
 * error_text, and an empty body.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.ProgressDialog
import android.content.Context
import com.google.gson.JsonObject
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.plugin.PluginExecutor
import com.galvetia.bizmob.core.util.http.BaseHttpService
import com.galvetia.bizmob.core.util.http.HttpRetrofitService
import app.config.AppConfig
import app.file.FileUtil
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import json.*
import json.JsonArray
import json.JsonException
import json.JsonObject2
import app.log.AppLog
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.apache.http.client.HttpResponseException
import org.apache.http.conn.ConnectTimeoutException
import org.apache.http.conn.HttpHostConnectException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Fields set in handleCall are read again by httpRetrofitHandler when the asynchronous reply
 * arrives, so they carry one request's state between the two.
 */
class CommunicationPlugin : BMCPlugin() {
    private val TAG: String =
        CommunicationPlugin::class.java.simpleName
    /**
     * Milliseconds: read_timeout is given in seconds and multiplied by 1000, so 30 becomes 30000.
     */
    private var timeout = 0
    private var progress = false
    /**
     * Stays 0 if handleCall fails before the request starts; the finally block then sees a huge
     * elapsed time and skips the minimum delay.
     */
    private var start: Long = 0
    private var fileList: JsonArray? = null
    /**
     * Set to true only in the encrypted branch for codes other than ZZ0010, ZZ0008 and ZZ0006, and
     * sent to the server in the request map.
     */
    private var isCrypto = false
    /**
     * Becomes true only when file_list has at least one entry; it selects the multipart request
     * instead of the JSON one.
     */
    private var withFile = false
    private val CRYOTO_AUTHORIZATION = "BzCrypto-Authorization"
    private val AUTHORIZATION = "Authorization"

    private var trCode: String = ""
    /**
     * Set to false only by the catch in handleCall; the finally block then delivers errorMessage
     * right away, because no reply will arrive.
     */
    private var resultFlag = true
    private var errorMessage: JsonObject2 = JsonObject2()
    /**
     * Headers for createSecureInterface: starts from the request's own header object, then the
     * authorization entries are added to it.
     */
    private var header: JsonObject2 = JsonObject2()

    /**
     * Posts to handler so the dialog is touched on the handler's thread; does nothing when
     * progress is false.
     */
    private fun dismissProgress() {
        if (progress) {
            handler.post { this.dismissProgressDialog() }
        }
    }


    /**
     * The dialog is dismissed only while it is showing, so calling this twice is harmless.
     */
    private fun dismissProgressDialog() {
        secondaryDialog?.let { dialog ->
            if(dialog.isShowing) (dialog as ProgressDialog).dismiss()
        }
    }

    private fun showProgress() {
        if (progress) handler.post { this.showProgressDialog() }
    }

    private fun showProgressDialog() {
        secondaryDialog?.let { dialog ->
            (dialog as ProgressDialog).show()
        }
    }

    /**
     * Read when the plugin is constructed, so BMCInit.context must already be set or construction
     * throws.
     */
    private val pref = BMCInit.context!!.getSharedPreferences("token", Context.MODE_PRIVATE)

    override fun handleCall(request: JsonObject2?) {
        try {
            try {
                // A null request throws here and is reported as CE0001 with text
                // NullPointerException; a request without param sends nothing and fires no
                // callback.
                if (request!!.has("param")) {
                    val param = request.getJsonObject("param")
                    if (param.has("trcode")) {
                        trCode = param.getString("trcode")
                    }

                    if (param.has("file_list")) {
                        fileList = param.getJsonArray("file_list")
                        // An empty or missing list leaves withFile as it was.
                        if ((fileList?.length() ?: 0) > 0) withFile = true
                    }

                    if (param.has("callback")) {
                        callback = param.getString("callback")
                    }

                    // read_timeout is required; without it the request goes to the error path as
                    // CE0001 with text "read_timeout not found".
                    if (param.has("read_timeout")) {
                        timeout = param.getInt("read_timeout") * 1000
                        BaseHttpService.setSocketTimeout(timeout.toLong())
                    } else {
                        throw Exception("read_timeout not found")
                    }

                    if (param.has("progress")) {
                        // progress is also required; for trcode ZZ0006 the dialog is never shown,
                        // whatever the flag says.
                        progress = (trCode != "ZZ0006" && param.getBoolean("progress"))
                    } else throw Exception("progress not found")

                    if (param.has("header")) {
                        header = param.getJsonObject("header")
                    }

                    // The dialog is shown before start is stamped, so the 200 ms minimum in the
                    // finally block counts from here.
                    showProgress()
                    start = System.currentTimeMillis()

                    val messageObj = param.getJsonObject("message")

                    // This flag is cleared in onResponse once the login cookies are saved.
                    if (trCode == "LOGIN") BaseHttpService.CALLED_LOGIN = true

                    val serverConfig = manager.getStorage()!!
                    //url 합치기
                    param.put("requestURL", serverConfig.getServerUrl() + trCode + ".json")

                    val serverUrl = manager.getStorage()!!.getServerUrl()

                    var message = messageObj.toString()

                    val trCodeUrl = param.getString("requestURL")

                    AppLog.debug(TAG, "USE_ENCRYPTED_COMM : " + AppConfig.USE_ENCRYPTED_COMM)
                    AppLog.debug(TAG, "requestURL : " + trCodeUrl)
                    AppLog.debug(TAG, "before encrypt, message : $message")

                    val getAccessToken = pref?.getString("accessToken", "")

                    // Plain mode: ZZ0010, ZZ0008, ZZ0006 and LOGIN go without an auth header; all
                    // others trigger a key request when the token is expired and no refresh runs,
                    // then get a Bearer header.
                    if (!AppConfig.USE_ENCRYPTED_COMM) { //  USE_ENCRYPTED_COMM == false
                        if (trCode == "ZZ0010" || trCode == "ZZ0008" || trCode == "ZZ0006") {
                        } else if (trCode == "LOGIN") { // LOGIN은 인증 헤더 없이 전송
                        } else {
                            if (BMCInit.isAccessTokenExpired() && !BMCInit.isRefreshing) {
                                BMCInit.requestCryptoKey()
                            }
                            // The emptiness check uses the token read above, while the header
                            // value is read again from preferences.
                            if (getAccessToken!=null && getAccessToken!!.isNotEmpty()) {
                                header.put(AUTHORIZATION, "Bearer " + pref.getString("accessToken", ""))
                            }
                        }
                    } else { // USE_ENCRYPTED_COMM == true
                        // Encrypted mode: the three excluded codes are sent in plain form with no
                        // auth headers.
                        if (trCode == "ZZ0010" || trCode == "ZZ0008" || trCode == "ZZ0006") {
                            // 암호화 제외
                        } else {
                            isCrypto = AppConfig.USE_ENCRYPTED_COMM

                            if (BMCInit.isAccessTokenExpired() && !BMCInit.isRefreshing) {
                                BMCInit.requestCryptoKey()
                            }
                            // The stored token is decrypted into the AES key for encryptBody; a
                            // null result from encryptBody throws through !! into the error path.
                            val decodeAES256Key = BMCInit.decryptStoredToken()
                            val encryptedMessage = BMCInit.encryptBody(decodeAES256Key, messageObj.toString())!!

                            // Always added in this branch, so with no stored cryAuthToken the
                            // value is just "BEAR ".
                            header.put(CRYOTO_AUTHORIZATION, "BEAR " + pref.getString("cryAuthToken", ""))
                            if (getAccessToken!=null && getAccessToken!!.isNotEmpty()) header.put(AUTHORIZATION, "Bearer " + pref.getString("accessToken", ""))

                            message = encryptedMessage

                            AppLog.debug(TAG, "after encrypt, message : $message")
                        }
                    }

                    // The message is either the plain JSON text or the encrypted text, and
                    // isCrypto tells the server which one it is.
                    val jsonMap = HashMap<String, Any>()
                    jsonMap["message"] = message
                    jsonMap["isCrypto"] = isCrypto

                    // The file branch sends the message as a JSON part and does not use jsonMap,
                    // so isCrypto is not sent with it.
                    val responseCall = if (withFile) {
                        val requestBodyJson =
                            message.toRequestBody("application/json".toMediaTypeOrNull())
                        createFileRequest(requestBodyJson, serverUrl, fileList)
                    } else {
                        HttpRetrofitService.createSecureInterface(serverUrl, header)
                            .getTrcodeResponseJson(trCode, jsonMap)!!
                    }
                    // The call is asynchronous: handleCall returns at once and the reply or
                    // failure reaches httpRetrofitHandler.
                    responseCall.enqueue(httpRetrofitHandler)
                }
            } catch (e: Exception) {
                e.printStackTrace()

                // Same shape the reply handler uses for errors, so the script side can read
                // header.result and error_code in one way.
                val errorCallback = JsonObject2()
                val headerCallback = JsonObject2()
                try {
                    errorCallback.put("header", headerCallback)
                    errorCallback.put("body", JsonObject2())
                    headerCallback.putBoolean("result", false)

                    if (e is HttpResponseException) {
                        // The status code is appended to HE0, so 500 becomes HE0500.
                        headerCallback.put("error_code", "HE0" + e.statusCode)
                        headerCallback.put("error_text", e.message)
                    } else if (e is ConnectTimeoutException) {
                        headerCallback.put("error_code", "NE0001")
                        headerCallback.put("error_text", e.message)
                    } else if (e is HttpHostConnectException) {
                        headerCallback.put("error_code", "NE0001")
                        headerCallback.put("error_text", e.message)
                    } else if (e is SocketTimeoutException) {
                        headerCallback.put("error_code", "NE0002")
                        headerCallback.put("error_text", "SocketTimeoutException")
                    } else if (e is IOException) {
                        headerCallback.put("error_code", "NE0003")
                        headerCallback.put("error_text", e.message)
                    } else if (e is NullPointerException) {
                        headerCallback.put("error_code", "CE0001")
                        headerCallback.put("error_text", "NullPointerException")
                    } else {
                        headerCallback.put("error_code", "CE0001")
                        headerCallback.put("error_text", e.message)
                    }
                } catch (e1: JsonException) {
                    e1.printStackTrace()
                }

                errorMessage = errorCallback
                resultFlag = false
            }
        } finally {
            if (!resultFlag) {
                val current = System.currentTimeMillis() - start
                // Keeps at least 200 ms between start and the error callback; after 50 ms it
                // sleeps 150 ms, blocking the calling thread.
                if (current < 200 && current > 0) {
                    try {
                        Thread.sleep(200 - current)
                    } catch (e: InterruptedException) {

                    }
                }

                try {
                    dismissProgress()
                } catch (e: JsonException) {
                    e.printStackTrace()
                }

                // If handleCall failed before reading callback, the name used is whatever the
                // field held before.
                listener!!.execute("callback", callback, errorMessage)
            }
        }
    }

    /**
     * Builds one multipart part named files for each entry whose resolved path exists; entries
     * whose file is absent are skipped, and missing keys default to an empty string.
     */
    private fun createFileRequest(
        fileRequestBody: RequestBody,
        serverUrl: String?, fileArr: JsonArray?
    ): Call<JsonObject> {
        val parts: MutableList<MultipartBody.Part> = mutableListOf()
        val multipartBuilder = MultipartBody.Builder()
        multipartBuilder.setType(MultipartBody.FORM)

        // Only called when withFile is true, so fileArr has at least one entry here.
        for (idx in 0 until fileArr!!.length()) {
            val file = fileArr.getJsonObject(idx)
            val fileName = if (file.has("file_name")) file.getString("file_name") else ""
            val sourcePath = if (file.has("source_path")) file.getString("source_path") else ""
            val sourcePathType =
                if (file.has("source_path_type")) file.getString("source_path_type") else ""
            val fullFilePath = FileUtil.resolvePath(sourcePathType, sourcePath)

            val mFile = File(fullFilePath)
            if (mFile.exists()) {
                val requestFile = mFile.asRequestBody("multipart/form-data".toMediaTypeOrNull())
                val body = MultipartBody.Part.createFormData("files", fileName, requestFile)
                parts.add(body)
            }
        }

        // Uses the same header object as the JSON path, so the authorization entries apply to file
        // uploads too.
        return HttpRetrofitService.createSecureInterface(serverUrl!!, header)
            .sendRequestWithFile(trCode, fileRequestBody, parts)
    }

    /**
     * Handles the reply of the call enqueued in handleCall; its error paths post their callbacks
     * through handler.
     */
    private var httpRetrofitHandler: Callback<JsonObject?> = object : Callback<JsonObject?> {
        override fun onResponse(
            call: Call<JsonObject?>,
            response: Response<JsonObject?>
        ) {
            // The outer catch only logs an IllegalStateException, so in that case no callback is
            // delivered.
            try {
                try {
                    dismissProgress()
                } catch (e: JsonException) {
                    e.printStackTrace()
                }


                try {
                    AppLog.debug(TAG, "response.code() = " + response.code())
                    if (response.isSuccessful) {
                        // After a successful LOGIN the cookies are copied into BaseHttpService's
                        // cookie store and the flag is cleared, so this runs once per login.
                        if (BaseHttpService.CALLED_LOGIN) {
                            val cookieManager =
                                BaseHttpService.getCookieManager()!!
                            val cookieStore = cookieManager.cookieStore
                            BaseHttpService.setCookieStore(cookieStore)
                            BaseHttpService.CALLED_LOGIN = false
                        }

                        var responseObj: JsonObject2
                        var responseObjHeader: JsonObject2 = JsonObject2()

                        // The reply is turned into text and parsed again as a JsonObject2; a parse
                        // error goes to the JsonException catch as a failure response.
                        responseObj = JsonObject2(response.body().toString())
                        AppLog.debug(TAG, "HttpResponse ($trCode), response obj = $responseObj")

                        // Without encryption, and for the three excluded codes, the reply is
                        // passed on unchanged and the checks below are skipped.
                        if (!AppConfig.USE_ENCRYPTED_COMM) { // 암호화하지 않음
                            listener!!.execute("callback", callback, responseObj)
                            return
                        } else { // 암호화 통신. 단, ZZ0010/ZZ0008/ZZ0006는 암호화제외
                            if (trCode.equals("ZZ0010") || trCode.equals("ZZ0008") || trCode.equals("ZZ0006")) {
                                listener!!.execute("callback", callback, responseObj)
                                return
                            }
                        }

                        var decodeAES256Key: String
                        var decodeMessageStr = ""
                        try {
                            //암호화 통신
                            if (responseObj.has("resMessage")) {
                                try {
                                    var encryptedMessage = responseObj.getString("resMessage")

                                    decodeAES256Key = BMCInit.decryptStoredToken()

                                    decodeMessageStr = BMCInit.decryptBody(decodeAES256Key, encryptedMessage)
                                    responseObj = JsonObject2(decodeMessageStr);
                                } catch (e: Exception) {
                                    // 복호화 실패 시 빈 객체를 전달
                                    responseObj = responseObjHeader
                                    // Before rethrowing, responseObj is set to the empty object,
                                    // so the catch below lets that empty object be delivered.
                                    throw e
                                }
                                AppLog.debug(TAG, "decodeMessageStr: $decodeMessageStr")
                            }

                            // A failed result header triggers key handling: EAH001 requests a new
                            // crypto key, and any other error clears the tokens and starts
                            // CRYPTO_KEY_SHARE with trcode BM4001.
                            if(responseObj.has("header")) {
                                var header = responseObj.getJsonObject("header");
                                if(!header.getBoolean("result")){
                                    if(header.getString("error_code") == "EAH001") {
                                        BMCInit.requestCryptoKey()
                                    } else {
                                        BMCInit.clearTokens()
                                        var param = JsonObject2()
                                        var paramParam = JsonObject2()
                                        paramParam.put("trcode", "BM4001")
                                        param.put("param", paramParam)
                                        // The key share result is dropped by NoOpCallback; the
                                        // reply below is still delivered to the caller.
                                        manager.executeNativeCall("CRYPTO_KEY_SHARE", param, NoOpCallback())
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Any error in decryption or key handling is only logged, and the
                            // reply as it stands is still delivered.
                            e.printStackTrace();
                        }

                        listener!!.execute("callback", callback, responseObj)

                    } else {
                        AppLog.debug(TAG, "response 실패")
                        // A reply outside the 2xx range is reported by status code alone, and its
                        // body is not read.
                        handler.post { this.sendHttpErrorResponse(response) }
                    }
                } catch (e: JsonException) {
                    e.printStackTrace()
                    handler.post { this.sendFailureResponse(e) }
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }

        // response가 Fail일 경우 수행되는 함수
        override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
            // Transport failures such as refused connections or timeouts arrive here instead of
            // onResponse.
            try {
                dismissProgress()
            } catch (e: JsonException) {
                e.printStackTrace()
            }

            handler.post { this.sendFailureResponse(t) }
        }

        // Maps the throwable to a code in the same way as handleCall, except that Retrofit's
        // HttpException gives HE0 plus its code, so 401 becomes HE0401.
        private fun sendFailureResponse(e: Throwable) {
            try {
                AppLog.debug(TAG, "response onFailure " + e.message)

                val callback = JsonObject2()
                val headerCallback = JsonObject2()
                callback.put("header", headerCallback)
                callback.put("body", JsonObject2())
                headerCallback.putBoolean("result", false)

                if (e is HttpException) {
                    headerCallback.put("error_code", "HE0" + e.code())
                    headerCallback.put("error_text", e.message)
                } else if (e is ConnectException) {
                    headerCallback.put("error_code", "NE0001")
                    headerCallback.put("error_text", e.message)
                } else if (e is HttpHostConnectException) {
                    headerCallback.put("error_code", "NE0001")
                    headerCallback.put("error_text", e.message)
                } else if (e is SocketTimeoutException) {
                    headerCallback.put("error_code", "NE0002")
                    headerCallback.put("error_text", "SocketTimeoutException")
                } else if (e is IOException) {
                    headerCallback.put("error_code", "NE0003")
                    headerCallback.put("error_text", e.message)
                } else if (e is java.lang.NullPointerException) {
                    headerCallback.put("error_code", "CE0001")
                    headerCallback.put("error_text", "NullPointerException")
                } else {
                    headerCallback.put("error_code", "CE0001")
                    headerCallback.put("error_text", e.message)
                }

                // The local callback object shadows the field, so the outer instance's callback
                // name is named in full.
                listener!!.execute("callback", this@CommunicationPlugin.callback, callback)
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }
        }

        // Http 자체 연결은 성공하였으나 서버에서 500, 404 등 에러가 발생하였을 경우
        private fun sendHttpErrorResponse(response: Response<JsonObject?>) {
            // A 404 reply becomes error_code HE0404 with the fixed text "HTTP Response Error".
            val callback = JsonObject2()
            val headerCallback = JsonObject2()
            try {
                callback.put("header", headerCallback)
                callback.put("body", JsonObject2())
                headerCallback.putBoolean("result", false)
                headerCallback.put("error_code", "HE0" + response.code())
                headerCallback.put("error_text", "HTTP Response Error")

                listener!!.execute("callback", this@CommunicationPlugin.callback, callback)
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }
        }
    }

    /**
     * Listener for the internal key share call, which takes its result and does nothing with it.
     */
    private class NoOpCallback : PluginExecutor {
        override fun execute(
            type: String,
            callback: String,
            result: JsonObject2
        ) {
        }
    }


}
