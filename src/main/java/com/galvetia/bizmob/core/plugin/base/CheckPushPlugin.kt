/*
 * Either reports whether the app may show notifications or opens the system notification settings
 * for the app, as chosen by param "type". "check", the default, sends the areNotificationsEnabled
 * value as the success flag, while "setting" starts the settings screen and sends no result.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.galvetia.bizmob.core.plugin.BMCPlugin
import org.json.JSONException
import org.json.JSONObject

class CheckPushPlugin: BMCPlugin() {

    private lateinit var mActivity: Activity

    override fun handleCall(data: JSONObject?) {
        try {
            mActivity = activity!!
            // A missing "param" object throws JSONException and is reported as ERR001.
            val param = data!!.getJSONObject("param")
            var type = "check"
            if (param.has("type"))
                type = param.getString("type")
            if (param.has("callback")) {
                callback = param.getString("callback")
            }
            // Any type other than "setting" falls through to the check.
            val bSetting = ("setting" == type)
            if (bSetting) {
                // 알림설정으로 이동
                var intent: Intent = Intent()
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, mActivity.packageName)
                } else {
                    // Below Android O the action string and the "app_package" and "app_uid" extras
                    // are written out by hand, since the Settings constants exist only from O on.
                    intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    intent.putExtra("app_package", mActivity.packageName)
                    intent.putExtra("app_uid", mActivity.applicationInfo?.uid)
                }

                // No result is sent from this branch, so a caller waiting on callback gets
                // nothing.
                mActivity.startActivity(intent)
            } else {
                // 알림 설정 체크
                val notificationCheck = NotificationManagerCompat.from(mActivity.applicationContext).areNotificationsEnabled()

                // The enabled flag itself is the success value, so disabled notifications arrive
                // as a failure with no error object.
                sendResult(notificationCheck, JSONObject(), null)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            val error = JSONObject()
            error.put("code", "ERR001")
            error.put("message", "Parameter error")
            sendResult(false, JSONObject(), error)
        } catch (e: Exception){
            e.printStackTrace()
            val error = JSONObject()
            error.put("code", "ERR001")
            error.put("message", "Parameter error")
            sendResult(false, JSONObject(), error)
        }
    }
}
