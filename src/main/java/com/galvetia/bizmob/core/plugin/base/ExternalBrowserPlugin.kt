/*
 * Opens param.url in whatever app handles an ACTION_VIEW intent, started from the host activity.
 * Failures such as a missing url are only printed, and no callback is sent.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.*
import json.JsonException
import json.JsonObject2

/**
 * 외부 브라우저를 실행하기 위한 플러그인 구현 클래스
 */
class ExternalBrowserPlugin : BMCPlugin() {
    private lateinit var mActivity: Activity

    private val PARAM = "param"
    private val URL = "url"

    /**
     * 외부 브라우저를 실행하는 플러그인<br></br>
     *
     * 외부 브라우저를 실행하는 플러그인은 PARAM 아래 URL이라는 키에 웹 URL값을 지정한다.
     */
    override fun handleCall(args: JsonObject2?) {
        try {
            mActivity = activity!!
            val url = args!!.getJSONObject(PARAM).getString(URL)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)

            // Throws ActivityNotFoundException when no installed app handles the URI; it is caught
            // below.
            mActivity.startActivity(intent)
        } catch (e: JsonException) {
            e.printStackTrace()
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
