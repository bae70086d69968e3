/*
 * Opens the phone's dialer or SMS composer for a bridge request whose "id" is "TEL" or "SMS".
 * handleCall copies "number", "message" and "callback" from "param" into fields, then builds the
 * matching Android intent. Hyphens are removed from the number before use. SMS is offered only
 * when isSmsAvailable finds an activity for the "sms:" scheme; otherwise a PLG001 error is sent.
 * Any exception while parsing or launching becomes an ERR001 "Parameter error" result.
 * handlePermissionsResult reuses the stored number to open the dialer once permission is granted.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.PermissionHelper
import json.*
import json.JsonException
import json.JsonObject2

/**
 * 전화 및 문자 발송 플러그인
 */
class TelephonyPlugin : BMCPlugin() {
    /**
     * Set from activity at the start of every handleCall, so isSmsAvailable may only run after
     * that assignment.
     */
    private lateinit var mActivity: Activity
    private var requiredPermissions: PermissionHelper? = null
    /**
     * Fields keep their values between calls, so a request that omits "number" or "message" reuses
     * the value from the previous request.
     */
    private var number = ""
    private var message = ""
    private val REQ_CODE_PERMISSION_CALL_PHONE = 155

    /**
     * 휴대폰에 sms 발송 가능 여부 체크
     *
     * @return 발송이 가능하면 true
     */
    private fun isSmsAvailable(): Boolean {
        val packageManager: PackageManager = mActivity.packageManager
        val uri : Uri = Uri.parse("sms:")
        val sendIntent = Intent(Intent.ACTION_SENDTO, uri)
        // The loop keeps only the package name of the last resolved activity. The method returns
        // true when the query found at least one activity with a non-empty package name. An empty
        // list leaves the string "" and gives false.
        val resInfo: List<ResolveInfo> = packageManager.queryIntentActivities(sendIntent, 0)
        val acList: MutableList<ActivityInfo> = ArrayList()
        var resolveActivityPackageStr: String? = ""
        var i = 0
        val len = resInfo.size
        while (i < len) {
            val ri = resInfo[i]
            resolveActivityPackageStr = ri.activityInfo.applicationInfo.packageName
            acList.add(ri.activityInfo)
            i++
        }
        return resolveActivityPackageStr != null && resolveActivityPackageStr != ""
    }

    /**
     * BMCPlugin 메소드 구현
     */
    override fun handleCall(json: JsonObject2?) {
        try {
            // A missing activity or json throws here and is reported through the ERR001 branch
            // below.
            mActivity = activity!!
            val id: String = json!!.getString("id")
            if (json.has("param")) {
                val param: JsonObject2 = json.getJsonObject("param")
                if (param.has("message")) {
                    message = param.getString("message")
                }
                if (param.has("number")) {
                    number = param.getString("number")
                }
                if (param.has("callback")) {
                    callback = param.getString("callback")
                }
            }
            // Ids other than "TEL" and "SMS" fall through without sending any result.
            if (id == "TEL") {
                val intent = Intent(Intent.ACTION_DIAL)
                // For example, "010-1234-5678" becomes "tel:01012345678". ACTION_DIAL only
                // pre-fills the dialer; the user still has to place the call.
                intent.data = Uri.parse("tel:" + number.replace("-".toRegex(), ""))
                launchIntent(intent, 9000)
            } else if (id == "SMS") {
                if (isSmsAvailable()) {
                    val uri : Uri =
                        Uri.parse("smsto:" + number.replace("-".toRegex(), ""))
                    val intent = Intent(Intent.ACTION_SENDTO, uri)
                    // The trim predicate removes leading and trailing characters up to and
                    // including the space character, which covers whitespace and control
                    // characters.
                    intent.putExtra("sms_body", message.trim { it <= ' ' })
                    launchIntent(intent, 9001)
                } else {
                    val error = JsonObject2()
                    try {
                        error.put("code", "PLG001")
                        error.put("message", "Not available SMS.")
                    } catch (e1: JsonException) {
                        e1.printStackTrace()
                    }
                    // The failure is reported with an empty data object and the PLG001 error
                    // object.
                    sendResult(false, JsonObject2(), error)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val error = JsonObject2()
            error.put("code", "ERR001")
            error.put("message", "Parameter error")
            sendResult(false, JsonObject2(), error)
        }
    }

    /**
     * Requires requiredPermissions to be set and grantResults to be non-empty. Only the first
     * grant result is checked; a denial shows the helper's dialog instead of dialing.
     */
    override fun handlePermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        if (requestCode == requiredPermissions!!.getRequestCode()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:" + number.replace("-".toRegex(), ""))
                launchIntent(intent, 9000)
            } else {
                requiredPermissions!!.showDeniedDialog()
            }
        }
    }
}
