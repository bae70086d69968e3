/*
 * Holds no state: each call forwards to NidLocalLogin, and every value is read from it at the time
 * of the call.
 */
package naver

import android.app.Activity
import android.content.Context
import com.navercorp.nid.NidLocalLogin
import com.navercorp.nid.oauth.k_2

/**
 * The app's entry to Naver login: set up once by the Application, then login, tokens, the last
 * error and logout for the Naver plugin.
 */
object NaverAuthHelper {
    class LastError(val errorCode: String)

    fun initialize(context: Context, clientId: String, clientSecret: String, clientName: String) =
        NidLocalLogin.initialize(context, clientId, clientSecret, clientName)

    fun login(activity: Activity, callback: k_2) = NidLocalLogin.login(callback)

    /**
     * Wraps only the error code; the description is read separately through getErrorDescription.
     */
    fun getLastError() = LastError(NidLocalLogin.lastErrorCode)

    fun getErrorDescription() = NidLocalLogin.lastErrorDescription

    fun getAccessToken() = NidLocalLogin.accessToken

    fun getRefreshToken() = NidLocalLogin.refreshToken

    fun logout() = NidLocalLogin.logout()

    fun getCurrentUserId() = NidLocalLogin.userId()
}
