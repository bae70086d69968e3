// Stand-in for the Kakao SDK (not served): set up with the app key and the one local account read
// from the app's string setting "kakao_local_account" ({"id","email","nickname"}).
package com.kakao.sdk.common

import android.content.Context
import org.json.JSONObject

object KakaoSdk {
    var appKey = ""
        private set
    var account: JSONObject? = null
        private set

    fun init(context: Context, appKey: String) {
        this.appKey = appKey
        val id = context.resources.getIdentifier("kakao_local_account", "string", context.packageName)
        val text = if (id == 0) "" else context.getString(id)
        account = if (appKey.isBlank() || text.isBlank()) null else JSONObject(text)
    }
}
