// Stand-in for the Kakao SDK's user API (not served): logs the local account of KakaoSdk in with
// fresh tokens, answers its profile while a token is held, and clears the token on logout or
// unlink. KakaoTalk login is offered only where the KakaoTalk app is installed.
package com.kakao.sdk.user

import android.content.Context
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.user.model.Account
import com.kakao.sdk.user.model.User
import java.util.UUID

class UserApiClient {
    private var token: OAuthToken? = null

    fun isKakaoTalkLoginAvailable(context: Context) =
        context.packageManager.getLaunchIntentForPackage("com.kakao.talk") != null

    fun loginWithKakaoTalk(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) = login(callback)

    fun loginWithKakaoAccount(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) = login(callback)

    /**
     * Neither KakaoTalk nor a sign-in page is opened, and the callback runs at once, unlike the
     * Kakao SDK, which calls back after the user finishes logging in.
     */
    private fun login(callback: (OAuthToken?, Throwable?) -> Unit) {
        if (KakaoSdk.account == null) {
            return callback(null, ClientError(ClientErrorCause.IllegalState, "no account is set up"))
        }
        val t = OAuthToken(UUID.randomUUID().toString(), UUID.randomUUID().toString())
        token = t
        callback(t, null)
    }

    fun me(callback: (User?, Throwable?) -> Unit) {
        val a = KakaoSdk.account
        if (token == null || a == null) return callback(null, ClientError(ClientErrorCause.TokenNotFound, "no token"))
        val nickname = a.optString("nickname")
        callback(User(a.optLong("id"), Account(a.optString("email")), mapOf("nickname" to nickname)), null)
    }

    fun logout(callback: (Throwable?) -> Unit) = clear(callback)

    fun unlink(callback: (Throwable?) -> Unit) = clear(callback)

    private fun clear(callback: (Throwable?) -> Unit) {
        if (token == null) return callback(ClientError(ClientErrorCause.TokenNotFound, "no token"))
        token = null
        callback(null)
    }

    companion object {
        val instance = UserApiClient()
    }
}
