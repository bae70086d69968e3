/*
 * Exchanges an RSA public key and stored tokens with a server, keeps what the server returns in
 * private shared preferences, and reports the outcome to the plugin listener. handleCall loads the
 * Android keystore, creates the "RSAKeyPair" entry if it is missing, and passes the requested
 * trcode to sendRequest. sendRequest sends the JSON that buildRequest produces and handles the
 * reply asynchronously in a Retrofit callback. BM4001 sends the public key and BM4002 sends the
 * stored tokens. Success stores the returned values and posts a result with result true. Failures
 * post an error header and show a non-cancelable dialog that finishes the activity.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.gson.JsonObject
import app.log.AppLog
import app.resource2.ResourceIds
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.http.BaseHttpService
import com.galvetia.bizmob.core.util.http.HttpRetrofitService
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.security.KeyPairGenerator
import java.security.KeyStore
import org.apache.http.conn.HttpHostConnectException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import json.*
import json.JsonException
import json.JsonObject2

class BizmobKeySharePlugin : BMCPlugin() {
    private val TAG = BizmobKeySharePlugin::class.java.simpleName

    /**
     * Assigned only in handleCall; because it is lateinit, any dialog or resource lookup reached
     * before handleCall runs throws UninitializedPropertyAccessException.
     */
    private lateinit var mActivity: Activity

    /**
     * Shared by every request; buildRequest rewrites the same seven keys on each call, while the
     * callbacks below declare local headers with this name that shadow it.
     */
    private val header = JsonObject2()

    /**
     * Resolved when the plugin is constructed, so BMCInit.context must already be non-null then.
     * The "token" file holds the cry and plain token pairs, their expiry times and the key
     * received for BM4001.
     */
    private val pref = BMCInit.context!!.getSharedPreferences("token", Context.MODE_PRIVATE)

    /**
     * getInstance returns an unloaded keystore; handleCall calls load(null) before containsAlias
     * or getCertificate is used.
     */
    private val keyStore = KeyStore.getInstance("AndroidKeyStore")

    /**
     * The pair is kept by the keystore under "RSAKeyPair" rather than returned; buildRequest reads
     * the public half through getCertificate. A failure here is only printed, so the alias stays
     * missing.
     */
    private fun generateKeyPair() {
        try {
            val gen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
            // Encrypt and decrypt purposes with PKCS1 padding only; another padding would need a
            // matching change wherever the key is used.
            val spec = KeyGenParameterSpec.Builder(
                    "RSAKeyPair", //Alias
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256,
                            KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build()

            gen.initialize(spec)
            gen.generateKeyPair()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // BizmobKeySharePlugin request
    // BM4001: publicKey only
    // BM4002: stored tokens, no publicKey
    private fun buildRequest(trcode: String): JsonObject2 {

        // A new root and body are built on each call, but the header object is the shared field.
        val rootJson = JsonObject2()
        val bodyJson = JsonObject2()

        header.put("error_code", "")
        header.put("error_text", "")
        header.put("info_text", "")
        header.put("login_session_id", "")
        header.put("message_version", "")
        header.putBoolean("result", true)
        header.put("trcode", trcode)

        // If generation failed, getCertificate returns null and .publicKey throws a
        // NullPointerException. sendRequest's outer catch then reports it as CE0001
        // "NullPointerException".
        if (trcode == "BM4001") { // 공개키
            bodyJson.put("cryPbKey", Base64.encodeToString(keyStore.getCertificate("RSAKeyPair").publicKey.encoded, 10))
        } else if (trcode == "BM4002") { // 공개키를 제외한 나머지 토큰
            var cryAuthToken = ""
            var cryRefreshToken = ""
            // The refresh token is read only when its auth or access partner key exists. Missing
            // pairs are sent as empty strings, and any other trcode gets an empty body.
            if(pref.contains("cryAuthToken")) {
                cryAuthToken = pref.getString("cryAuthToken", "")!!
                cryRefreshToken = pref.getString("cryRefreshToken", "")!!
            }
            var accessToken = ""
            var refreshToken = ""
            if(pref.contains("accessToken")) {
                accessToken = pref.getString("accessToken", "")!!
                refreshToken = pref.getString("refreshToken", "")!!
            }
            bodyJson.put("cryAuthToken", cryAuthToken)
            bodyJson.put("cryRefreshToken", cryRefreshToken)
            bodyJson.put("accessToken", accessToken)
            bodyJson.put("refreshToken", refreshToken)
        }

        rootJson.put("header", header)
        rootJson.put("body", bodyJson)
        return rootJson
    }

    private fun sendRequest(trcode: String) {

        try {
            // send request
            val requestObj = JsonObject2()
            // A failure while building the message is caught by the outer catch at the end of this
            // method, which reports through notifyListener and shows no dialog.
            val msg = buildRequest(trcode)
            AppLog.debug(TAG, "send request trcode : $trcode")

            manager.getStorage()!!.let { serverTask ->
                val object_data: HashMap<String, Any> = HashMap()
                // The whole request JSON travels under the single "message" entry of the map
                // handed to getTrcodeResponseJson.
                object_data["message"] = msg

                // enqueue returns at once; onResponse or onFailure runs later, and the
                // handler.post calls move listener and dialog work onto the handler's thread.
                HttpRetrofitService.createSecureInterface(serverTask.getServerUrl(), requestObj).getTrcodeResponseJson(trcode, object_data)!!.enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        // Only 2xx statuses count as successful; the cookie store is saved before
                        // the body is parsed.
                        if (response.isSuccessful) {
                            BaseHttpService.setCookieStore(BaseHttpService.getCookieManager()!!.cookieStore)
                            // The Gson body is reparsed into JsonObject2 through its string form.
                            val responseJson = JsonObject2("${response.body()}")
                            AppLog.debug(TAG, "HttpResponse ($trcode)")

                            val jsonHeader = if (responseJson.has("header")) responseJson.getJsonObject("header") else null

                            // Only these two trcodes are processed; a successful reply for any
                            // other trcode posts no result and shows no dialog.
                            if (trcode == "BM4001" || trcode == "BM4002") {
                                if (jsonHeader!!.getBoolean("result")) {
                                    if (responseJson.has("body")) {
                                        val bodyJson = responseJson.getJsonObject("body")
                                        var accessToken: String? = ""
                                        var refreshToken: String? = ""
                                        var accessTokenTime: String? = ""
                                        var refreshTokenTime: String? = ""

                                        // For BM4001 the four plain token fields stay "", so the
                                        // blank checks below skip them and only the cry pairs and
                                        // the symmetric key are stored.
                                        if (trcode == "BM4001") {
                                            if (bodyJson.has("crySymKey")) {
                                                // keep the encrypted symmetric key sent by the server
                                                val secureKey = bodyJson.getString("crySymKey")
                                                pref.edit().putString("aa562b", secureKey).apply()
                                            }
                                        } else {
                                            accessToken = bodyJson.getString("accessToken")
                                            refreshToken = bodyJson.getString("refreshToken")
                                            accessTokenTime = bodyJson.getString("accessTokenExpTime")
                                            refreshTokenTime = bodyJson.getString("refreshTokenExpTime")
                                        }

                                        // Both trcodes read the cry token pair and its expiry
                                        // times.
                                        val cryAuthToken = bodyJson.getString("cryAuthToken")
                                        val cryRefreshToken = bodyJson.getString("cryRefreshToken")
                                        val cryAuthTokenExpTime = bodyJson.getString("cryAuthTokenExpTime")
                                        val cryRefreshTokenExpTime = bodyJson.getString("cryRefreshTokenExpTime")

                                        // Each value is stored together with its expiry only when
                                        // it is non-blank, so a blank value keeps the previously
                                        // stored pair. Example: a BM4002 reply with accessToken ""
                                        // and refreshToken "r1" updates only refreshToken and
                                        // refreshTokenExpTime.
                                        if(!cryAuthToken.isNullOrBlank()) {
                                            pref.edit().putString("cryAuthToken", cryAuthToken).apply()
                                            pref.edit().putString("cryAuthTokenExpTime", cryAuthTokenExpTime).apply()
                                        }
                                        if(!cryRefreshToken.isNullOrBlank()) {
                                            pref.edit().putString("cryRefreshToken", cryRefreshToken).apply()
                                            pref.edit().putString("cryRefreshTokenExpTime", cryRefreshTokenExpTime).apply()
                                        }
                                        if(!accessToken.isNullOrBlank()) {
                                            pref.edit().putString("accessToken", accessToken).apply()
                                            pref.edit().putString("accessTokenExpTime", accessTokenTime).apply()
                                        }
                                        if(!refreshToken.isNullOrBlank()) {
                                            pref.edit().putString("refreshToken", refreshToken).apply()
                                            pref.edit().putString("refreshTokenExpTime", refreshTokenTime).apply()
                                        }

                                        // The caller gets result true with an empty body; the
                                        // tokens themselves are only written to preferences. A
                                        // reply with result true but no "body" posts nothing.
                                        val rootJson = JsonObject2()
                                        val header = JsonObject2()
                                        try {
                                            rootJson.put("header", header)
                                            rootJson.put("body", JsonObject2())

                                            header.putBoolean("result", true)
                                            handler.post { sendEmptyResult(rootJson) }
                                        } catch (e: JsonException) {
                                            e.printStackTrace()
                                        }
                                    }
                                } else {
                                    // This error code triggers a new BM4001 exchange instead of a
                                    // result. Only the BM4001 reply then reports to the listener.
                                    if(jsonHeader.getString("error_code") == "BM4002TKER1002")
                                        sendRequest("BM4001")
                                    else {
                                        if (jsonHeader.getString("error_code") == "BSVP0001") {
                                            showMessageDialog(jsonHeader.getString("error_text"))
                                        } else {
                                            // The fallback text comes from a string resource named
                                            // after the trcode, for example "txt_failBM4002".
                                            showMessageDialog(mActivity.getString(ResourceIds.getStringId(mActivity, "txt_fail$trcode")))
                                        }
                                    }
                                }
                            }
                        } else {
                            // Non-2xx replies report an error code made of "HE0" plus the status,
                            // for example 404 becomes "HE0404".
                            val rootJson = JsonObject2()
                            val header = JsonObject2()
                            try {
                                rootJson.put("header", header)
                                rootJson.put("body", JsonObject2())

                                header.putBoolean("result", false)
                                header.put("error_code", "HE0" + response.code())
                                header.put("error_text", "HTTP Response Error")
                                handler.post { sendErrorResult(rootJson) }

                            } catch (e: JsonException) {
                                e.printStackTrace()
                            }

                            // The dialog is shown after the error has been posted; closing it
                            // finishes the activity.
                            if (header.getString("error_code") == "BSVP0001") {
                                showMessageDialog(header.getString("error_text"))
                            } else {
                                showMessageDialog(mActivity.getString(ResourceIds.getStringId(mActivity, "txt_fail$trcode")))
                            }
                        }

                    }

                    // Transport failures are mapped in an order that matters: ConnectException and
                    // SocketTimeoutException are IOException subclasses, so they must be tested
                    // before the IOException branch or both would get NE0003.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        AppLog.debug(TAG, "response onFailure " +t.message)
                        try {
                            val rootJson = JsonObject2()
                            val header = JsonObject2()
                            rootJson.put("header", header)
                            rootJson.put("body", JsonObject2())

                            header.putBoolean("result", false)
                            // The error text defaults to the throwable's message; the timeout and
                            // null-pointer branches replace it with a fixed name.
                            header.put("error_text", t.message)

                            if (t is HttpException) {
                                header.put("error_code", "HE0" + t.code())
                            } else if (t is ConnectException) {
                                header.put("error_code", "NE0001")
                            } else if (t is HttpHostConnectException) {
                                header.put("error_code", "NE0001")
                            } else if (t is SocketTimeoutException) {
                                header.put("error_code", "NE0002")
                                header.put("error_text", "SocketTimeoutException")
                            } else if (t is IOException) {
                                header.put("error_code", "NE0003")
                            } else if (t is NullPointerException) {
                                header.put("error_code", "CE0001")
                                header.put("error_text", "NullPointerException")
                            } else {
                                header.put("error_code", "CE0001")
                            }

                            // Posted through sendResult, while the dialog below is queued on the
                            // same handler.
                            handler.post { sendResult(rootJson) }

                            if (header.getString("error_code") == "BSVP0001") {
                                showMessageDialog(header.getString("error_text"))
                            } else {
                                showMessageDialog(mActivity.getString(ResourceIds.getStringId(mActivity, "txt_fail$trcode")))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            }
        } catch (e: Exception) {
            // Handles exceptions thrown before or during enqueue, using the same code mapping as
            // onFailure; it reports through notifyListener and shows no dialog.
            e.printStackTrace()

            try {
                val rootJson = JsonObject2()
                val header = JsonObject2()
                rootJson.put("header", header)
                rootJson.put("body", JsonObject2())

                header.putBoolean("result", false)
                header.put("error_text", e.message)

                if (e is HttpException) {
                    header.put("error_code", "HE0" + e.code())
                } else if (e is ConnectException) {
                    header.put("error_code", "NE0001")
                } else if (e is HttpHostConnectException) {
                    header.put("error_code", "NE0001")
                } else if (e is SocketTimeoutException) {
                    header.put("error_code", "NE0002")
                    header.put("error_text", "SocketTimeoutException")
                } else if (e is IOException) {
                    header.put("error_code", "NE0003")
                } else if (e is NullPointerException) {
                    header.put("error_code", "CE0001")
                    header.put("error_text", "NullPointerException")
                } else {
                    header.put("error_code", "CE0001")
                }
                handler.post { notifyListener(rootJson) }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * The four senders behave identically: each forwards the JSON to the listener with "callback"
     * and the stored callback. listener must be non-null when the posted block runs.
     */
    private fun sendResult(c: JsonObject2) {
        listener!!.execute("callback", callback, c)
    }

    private fun sendErrorResult(c: JsonObject2) {
        listener!!.execute("callback", callback, c)
    }

    private fun sendEmptyResult(c: JsonObject2) {
        listener!!.execute("callback", callback, c)
    }

    private fun notifyListener(c: JsonObject2) {
        listener!!.execute("callback", callback, c)
    }

    /**
     * The dialog cannot be cancelled, so OK, which finishes the activity, is the only way out.
     */
    private fun showMessageDialog(message: String) {
        handler.post { AlertDialog.Builder(mActivity).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok) { d, w -> finishActivity(d, w) }.create().show() }
    }

    /**
     * The activity is finished before the dialog is dismissed.
     */
    private fun finishActivity(d: DialogInterface, w: Int) {
        mActivity.finish()
        d.dismiss()
    }

    /**
     * Requires non-null c and activity; without a "param" object nothing is sent and no callback
     * is made. Every exception is only printed.
     */
    override fun handleCall(c: JsonObject2?) {
        try {
            mActivity = activity!!

            if (c!!.has("param")) {
                val param = c.getJsonObject("param")

                val trcode = param.getString("trcode")
                // Loading must come before containsAlias. The pair is created once and reused by
                // later calls, since the keystore keeps it under the same alias.
                keyStore.load(null)
                if (!keyStore.containsAlias("RSAKeyPair")) generateKeyPair()
                sendRequest(trcode!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
