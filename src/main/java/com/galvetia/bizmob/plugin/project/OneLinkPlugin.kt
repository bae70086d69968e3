/*
 * Builds a shareable invite link. handleCall registers the one_link_template value with
 * AppsFlyerLib, creates a LinkGenerator for the activity, copies deep_link_value and the
 * recognised options keys onto it as link parameters, then asks it to generate the link. The
 * result arrives later in the ResponseListener, which sends result true with onelink_url, or
 * result false with no error detail. Any exception while reading parameters or building the
 * generator sends the same result false reply from the catch block.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import com.appsflyer.AppsFlyerLib
import com.appsflyer.share.LinkGenerator
import com.appsflyer.share.ShareInviteHelper
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.*
import json.JsonObject
import app.log.AppLog

/**
 * AppsFlyer OneLink bridge plugin.
 *
 * Generates a OneLink invite URL that can be shared with users.
 *
 * Required parameter:
 *   - one_link_template · The OneLink template ID.
 *
 * Optional parameters (inside the top-level param):
 *   - deep_link_value · Deep link value added to the link.
 *   - options         · JSON object of additional link parameters:
 *                         af_ios_url, af_android_url, af_dp,
 *                         af_og_title, af_og_description, af_og_image
 *                       af_dp falls back to the app scheme when missing.
 *
 * af_force_deeplink is always set to "true" regardless of the options map.
 *
 * Callback contract:
 *   Success · { result: true,  onelink_url: String }
 *   Failure · { result: false }
 */
class OneLinkPlugin : BMCPlugin() {

    /**
     * These key names are used to read the incoming param or options object and, except for
     * ONE_LINK_TEMPLATE and OPTIONS, also as the parameter names added to the link.
     */
    private val ONE_LINK_TEMPLATE: String = "one_link_template"
    private val DEEP_LINK_VALUE: String = "deep_link_value"

    private val OPTIONS: String = "options"

    private val AF_OG_TITLE: String = "af_og_title"
    private val AF_OG_DESCRIPTION: String = "af_og_description"
    private val AF_OG_IMAGE: String = "af_og_image"
    private val AF_IOS_URL: String = "af_ios_url"
    private val AF_ANDROID_URL: String = "af_android_url"
    private val AF_DP: String = "af_dp"
    private val AF_FORCE_DEEPLINK: String = "af_force_deeplink"

    private lateinit var mActivity: Activity

    override fun handleCall(data: JsonObject?) {
        // This read sits outside the try, so a null data or missing param throws to the caller
        // instead of reaching the false callback.
        val param = data!!.getJsonObject("param")
        try {
            mActivity = activity!!

            val onelinkTemplate = param.getString(ONE_LINK_TEMPLATE)
            // The template is registered on the AppsFlyerLib singleton before the generator is
            // created on the next line.
            AppsFlyerLib.getInstance().setAppInviteOneLink(onelinkTemplate)
            val inviteUrlGenerator: LinkGenerator = ShareInviteHelper.generateInviteUrl(mActivity)
            // deep_link_value is read from param itself, not from options.
            if (param.has(DEEP_LINK_VALUE)) {
                inviteUrlGenerator.addParameter(DEEP_LINK_VALUE, param.getString(DEEP_LINK_VALUE))
            }
            if (param.has(OPTIONS)) {
                val options = param.getJsonObject(OPTIONS)
                if (options.has(AF_IOS_URL)) {
                    inviteUrlGenerator.addParameter(AF_IOS_URL, options.getString(AF_IOS_URL))
                }
                if (options.has(AF_ANDROID_URL)) {
                    inviteUrlGenerator.addParameter(
                        AF_ANDROID_URL,
                        options.getString(AF_ANDROID_URL)
                    )
                }
                if (options.has(AF_DP)) {
                    inviteUrlGenerator.addParameter(AF_DP, options.getString(AF_DP))
                } else {
                    inviteUrlGenerator.addParameter(AF_DP, "exampleapp://")
                }
                if (options.has(AF_OG_TITLE)) {
                    inviteUrlGenerator.addParameter(AF_OG_TITLE, options.getString(AF_OG_TITLE))
                }
                if (options.has(AF_OG_DESCRIPTION)) {
                    inviteUrlGenerator.addParameter(
                        AF_OG_DESCRIPTION,
                        options.getString(AF_OG_DESCRIPTION)
                    )
                }
                if (options.has(AF_OG_IMAGE)) {
                    inviteUrlGenerator.addParameter(AF_OG_IMAGE, options.getString(AF_OG_IMAGE))
                }
            }
            // Added outside the options block, so it is present even when no options object was
            // sent.
            inviteUrlGenerator.addParameter(AF_FORCE_DEEPLINK, "true")

            val responseListener = object : LinkGenerator.ResponseListener {
                override fun onResponse(url: String?) {
                    AppLog.debug("ONELINK", "onResponse: $url")
                    val result = JsonObject()
                    result.putBoolean("result", true)
                    // url is nullable and is put as it is, so a null url still produces result
                    // true.
                    result.put("onelink_url", url)
                    listener!!.execute("callback", callback, result)
                }

                override fun onResponseError(errorMessage: String?) {
                    AppLog.debug("ONELINK", "onResponseError: $errorMessage")
                    val result = JsonObject()
                    // The error message is only logged; the caller gets result false with no error
                    // object.
                    result.putBoolean("result", false)
                    listener!!.execute("callback", callback, result)
                }
            }
            inviteUrlGenerator.generateLink(mActivity, responseListener)
        } catch (e: Exception) {
            // This is the same reply as onResponseError, so the caller cannot tell a bad parameter
            // from a failed generation.
            AppLog.debug("ONELINK", "OneLink invalid parameter")

            val result = JsonObject()
            result.putBoolean("result", false)
            listener!!.execute("callback", callback, result)
        }
    }
}
