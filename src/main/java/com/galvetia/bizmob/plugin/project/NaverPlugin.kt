/*
 * Bridges a web-side request to Naver login, logout or unlink. handleCall reads the param object,
 * stores its callback name and dispatches on type to one of three start methods. Every path
 * reports back through listener.execute with "callback", the stored callback name and the shared
 * resultData. Login has two stages: the login listener's onSuccess reads both tokens and hands
 * them to a ProfileCallback, which merges them with the profile fields before reporting. Failures
 * in either stage take the error code and description from NaverAuthHelper, not from the code and
 * message arguments they receive.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import callback.ResultCallback
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.navercorp.nid.oauth.f_2
import com.navercorp.nid.oauth.k_2
import com.navercorp.nid.profile.data.NidProfileMap
import json.*
import json.JsonObject
import app.log.AppLog
import naver.NaverAuthHelper

/**
 * Naver Login bridge plugin.
 *
 * Handles three action types via the `type` field:
 *   "login"  · Runs the Naver login, then fetches the user profile.
 *              Returns { id, email, nickname, access_token, refresh_token }.
 *   "logout" · Logs out of the current Naver session.
 *   "unlink" · Unlinks the Naver account.
 *
 * Callback contract:
 *   Success · { result: true,  data:  { id, email, nickname,
 *                                        access_token, refresh_token } } (login)
 *             { result: true } (logout, unlink)
 *   Failure · { result: false, error: { code, message } }
 */
class NaverPlugin : BMCPlugin() {

    private val TAG = NaverPlugin::class.java.simpleName

    private var param = JsonObject()
    private lateinit var mActivity: Activity
    /**
     * One object is reused for every response this instance sends; each path sets result and,
     * where needed, data or error on it.
     */
    private val resultData = JsonObject()

    override fun handleCall(data: JsonObject?) {
        try {
            // activity and data are force-unwrapped, so a null in either throws inside the try and
            // is only printed.
            mActivity = activity!!

            param = data!!.getJsonObject("param")
            // Without a callback key, the inherited callback keeps whatever value it already had.
            if (param.has("callback")) {
                callback = param.getString("callback")
            }

            // A missing or unrecognised type matches no branch, so nothing runs and no callback is
            // sent.
            val type: String = if (param.has("type")) param.getString("type") else ""
            when (type) {
                "login" -> startLogin()
                "logout" -> startLogout()
                "unlink" -> startUnlink()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ── Login ─────────────────────────────────────────────────────────────────

    private fun startLogin() {
        val login = object : k_2 {
            override fun a(code: Int, message: String) {
                val errorData = JsonObject()
                // The code and message parameters are not used; the reported values come from
                // NaverAuthHelper's last recorded error.
                val errorCode = NaverAuthHelper.getLastError().errorCode
                val errorDescription = NaverAuthHelper.getErrorDescription()
                AppLog.error(TAG, "네이버로그인 실패 errorCode: $errorCode, errorDescription: $errorDescription")

                // Both cancellation codes collapse to one value: "access_denied" is sent as
                // "USER_CANCEL", while any other code, such as "invalid_request", passes through
                // unchanged.
                if (errorCode == "user_cancel" || errorCode == "access_denied") {
                    errorData.put("code", "USER_CANCEL")
                } else {
                    errorData.put("code", errorCode)
                }
                errorData.put("message", errorDescription)

                resultData.putBoolean("result", false)
                resultData.put("error", errorData)
                listener!!.execute("callback", callback, resultData)
            }

            // Routes errors through a, so both entry points build the same error payload.
            override fun onError(code: Int, message: String) {
                a(code, message)
            }

            // The tokens are read as soon as login succeeds and are carried in ProfileCallback,
            // because they must be reported together with the later profile result.
            override fun onSuccess() {
                // Capture access and refresh token.
                val accessToken = NaverAuthHelper.getAccessToken()
                val refreshToken = NaverAuthHelper.getRefreshToken()

                AppLog.info(TAG, "네이버로그인 성공")

                // Fetch the Naver profile, passing both tokens along for the result.
                f_2().j(ProfileCallback(this@NaverPlugin, accessToken, refreshToken))
            }
        }

        // Nothing is sent to the bridge here; the callback fires only from the listener above.
        NaverAuthHelper.login(mActivity, login)
    }

    /**
     * Profile request callback for a Naver login success.
     *
     * Both [onSuccess] and [onError] deliver a callback to the bridge.
     */
    private class ProfileCallback(
        private val plugin: NaverPlugin,
        private val accessToken: String?,
        private val refreshToken: String?
    ) : ResultCallback {

        /**
         * The result is cast to NidProfileMap without a check, so any other type throws a
         * ClassCastException here.
         */
        override fun onSuccess(result: Any?) {
            handleProfile(result as NidProfileMap)
        }

        override fun onError(code: Int, message: String) {
            // Delegates to onFailure, so both error entry points share one payload shape.
            onFailure(code, message)
        }

        fun handleProfile(result: NidProfileMap) {
            val data = JsonObject()
            AppLog.info(plugin.TAG, "사용자 정보 요청 성공 $result")
            // A missing profile key puts a null value, while a null profile map throws through the
            // !! operator.
            data.put("id", result.profile!!["id"])
            data.put("email", result.profile!!["email"])
            data.put("nickname", result.profile!!["nickname"])
            data.put("access_token", accessToken)
            data.put("refresh_token", refreshToken)

            // Writes into the plugin's shared resultData and uses its callback name, so the reply
            // goes to the caller that started the login.
            plugin.resultData.putBoolean("result", true)
            plugin.resultData.put("data", data)
            plugin.listener!!.execute(
                "callback", plugin.callback, plugin.resultData
            )
        }

        override fun onFailure(code: Int, message: String) {
            val errorData = JsonObject()
            // As with login failures, the codes come from NaverAuthHelper, but no USER_CANCEL
            // mapping is applied at this stage.
            val errorCode = NaverAuthHelper.getLastError().errorCode
            val errorDescription = NaverAuthHelper.getErrorDescription()
            AppLog.error(plugin.TAG, "사용자 정보 요청 실패 errorCode: $errorCode, errorDescription: $errorDescription")
            errorData.put("code", errorCode)
            errorData.put("message", errorDescription)

            plugin.resultData.putBoolean("result", false)
            plugin.resultData.put("error", errorData)
            plugin.listener!!.execute(
                "callback", plugin.callback, plugin.resultData
            )
        }
    }

    // ── Logout ────────────────────────────────────────────────────────────────

    private fun startLogout() {
        // Success is reported straight after this call, with no failure path.
        NaverAuthHelper.logout()
        AppLog.info(TAG, "로그아웃 성공 " + NaverAuthHelper.getCurrentUserId())
        resultData.putBoolean("result", true)
        listener!!.execute("callback", callback, resultData)
    }

    // ── Unlink ────────────────────────────────────────────────────────────────

    /**
     * Unlinks the Naver account and reports the result to the bridge.
     */
    private fun startUnlink() {
        // Unlink reports from the listener passed here, using the same error shape as login but
        // without the USER_CANCEL mapping.
        f_2().g(object : k_2 {
            override fun a(code: Int, message: String) {
                val errorData = JsonObject()
                val errorCode = NaverAuthHelper.getLastError().errorCode
                val errorDescription = NaverAuthHelper.getErrorDescription()
                AppLog.error(TAG, "연동해제 실패 errorCode: $errorCode, errorDescription: $errorDescription")
                errorData.put("code", errorCode)
                errorData.put("message", errorDescription)

                resultData.putBoolean("result", false)
                resultData.put("error", errorData)
                listener!!.execute("callback", callback, resultData)
            }

            override fun onError(code: Int, message: String) {
                a(code, message)
            }

            override fun onSuccess() {
                AppLog.info(TAG, "연동해제 성공")

                resultData.putBoolean("result", true)
                listener!!.execute("callback", callback, resultData)
            }
        })
    }

}
