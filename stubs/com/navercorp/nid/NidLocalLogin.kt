// Stand-in for the Naver login SDK and its account server (not served): one local account, read
// from the app's string setting "naver_local_account" ({"id","email","nickname"}); each login
// issues fresh tokens, logout and unlink clear them.
package com.navercorp.nid

import android.content.Context
import com.navercorp.nid.oauth.k_2
import org.json.JSONObject
import java.util.UUID

object NidLocalLogin {
    private var account: JSONObject? = null
    var accessToken: String? = null
        private set
    var refreshToken: String? = null
        private set
    var lastErrorCode = ""
        private set
    var lastErrorDescription = ""
        private set

    fun initialize(context: Context, clientId: String, clientSecret: String, clientName: String) {
        val id = context.resources.getIdentifier("naver_local_account", "string", context.packageName)
        val text = if (id == 0) "" else context.getString(id)
        account = if (clientId.isBlank() || clientSecret.isBlank() || text.isBlank()) null else JSONObject(text)
    }

    fun login(callback: k_2) {
        if (account == null) return fail(callback, "invalid_request", "no account is set up")
        accessToken = UUID.randomUUID().toString()
        refreshToken = UUID.randomUUID().toString()
        lastErrorCode = ""
        lastErrorDescription = ""
        callback.onSuccess()
    }

    fun logout() {
        accessToken = null
        refreshToken = null
    }

    /** The profile of the account that the current token belongs to, or null without a token. */
    fun profile(): Map<String, Any?>? {
        val a = account ?: return null
        if (accessToken == null) return null
        return a.keys().asSequence().associateWith { a.opt(it) }
    }

    fun unlink(callback: k_2) {
        if (accessToken == null) return fail(callback, "invalid_token", "no token to delete")
        logout()
        callback.onSuccess()
    }

    private fun fail(callback: k_2, code: String, description: String) {
        setError(code, description)
        callback.a(401, description)
    }

    fun setError(code: String, description: String) {
        lastErrorCode = code
        lastErrorDescription = description
    }

    fun userId(): String? = if (accessToken == null) null else account?.optString("id")
}
