/*
 * Shows a free-text location on a map by firing an ACTION_VIEW intent with a geo: URI built from
 * param.location. Failures are only printed, and no result is ever sent back.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.*
import json.JsonException
import json.JsonObject2

/**
 * 위치정보를 지도로 표시하는 동작을 정의
 * <p>
 * see also {@link BMCPlugin}
 */
class ShowMapPlugin : BMCPlugin() {

    private lateinit var mActivity: Activity

    override fun handleCall(json: JsonObject2?) {
        try {
            mActivity = activity!!
            // The text is concatenated without encoding. For example, "City Hall" gives
            // "geo:0,0?q=City Hall", which asks the map app to search for it.
            val uri = Uri.parse("geo:0,0?q=" + json!!.getJsonObject(PARAM).getString(LOCATION))
            val intent = Intent(Intent.ACTION_VIEW, uri)
            mActivity.startActivity(intent)
        } catch (e: JsonException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val PARAM = "param"
        private const val LOCATION = "location"
    }
}
