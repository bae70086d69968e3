/*
 * Connects a web-side request to Android settings screens and permission state. handleCall reads
 * param.type and does one of four things: it opens the app-details screen, opens the notification
 * settings screen, reports notification and location status, or starts a location permission
 * request. handleCall sets the activity and param in lateinit fields, so the private helpers must
 * run only after it has. A location request ends in one of three places: success sent at once from
 * requestLocationPermission, the system's answer in handlePermissionsResult, or the close button's
 * onLocationDenied. Every outcome is answered through sendResult with a result object and an error
 * object.
 */
package com.galvetia.bizmob.plugin.project

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import app.resource2.ResourceIds
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.PermissionHelper
import json.*
import json.JsonObject2

class SettingPlugin : BMCPlugin() {
    private lateinit var mActivity: Activity
    private lateinit var param: JsonObject2

    /**
     * Separate request codes handed to launchIntent, one for each settings screen this plugin
     * opens.
     */
    private val REQ_CODE_APP_DETAILS_SETTING = 33331
    private val REQ_CODE_NOTIFICATION_SETTING = 33332
    private val REQ_CODE_CAN_DRAW_OVERLAYS = 33333

    /**
     * Given to PermissionHelper and compared in handlePermissionsResult to label the answer as
     * location.
     */
    private val PERMISSION_REQ_CODE_LOCATION = 4001

    override fun handleCall(request: JsonObject2?) {
        try {
            // If activity or request is null, the !! throws; the catch below only prints the trace
            // and no result is sent.
            mActivity = activity!!
            param = request!!.getJsonObject("param")

            // When type is missing it stays empty, matches no branch, and the call does nothing.
            var type = ""
            if (param.has("type")) {
                type = param.getString("type")
            }

            when (type) {
                "app" -> {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // Uri.fromParts builds a package-scheme URI naming this app, so the details
                    // screen opens for it rather than a generic list.
                    val uri = Uri.fromParts("package", mActivity.packageName, null)
                    intent.data = uri
                    launchIntent(intent, REQ_CODE_APP_DETAILS_SETTING)
                }
                "noti" -> {
                    val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    // Below API 26 the notification screen reads the app_package and app_uid
                    // extras. From API 26 it reads the EXTRA_APP_PACKAGE key instead.
                    if (Build.VERSION.SDK_INT < 26) {
                        intent.putExtra("app_package", mActivity.packageName)
                        intent.putExtra("app_uid", mActivity.applicationInfo.uid)
                    } else {
                        intent.putExtra("android.provider.extra.APP_PACKAGE", mActivity.packageName)
                    }
                    launchIntent(intent, REQ_CODE_NOTIFICATION_SETTING)
                }

                "get" -> sendPermissionStatus()

                "request_permission_location" -> requestLocationPermission()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    /**
     * Answers at once without prompting. Notification state comes from NotificationManagerCompat.
     * Location counts as enabled only when both fine and coarse are granted, so coarse-only access
     * reports false.
     */
    private fun sendPermissionStatus() {
        val result = JsonObject2()
        val error = JsonObject2()

        val appState = NotificationManagerCompat.from(mActivity)
        val isAppPushEnabled = appState.areNotificationsEnabled()
        val isLocationEnabled = (mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)

        result.put("app_push_enabled", isAppPushEnabled)
        result.put("permission_location", isLocationEnabled)

        error.put("message", "")
        sendResult(true, result, error)
    }


    /**
     * Asks for fine and coarse location together with a denial guide text and a close button. If
     * checkPermissions returns true, success is sent here with permission location; otherwise this
     * method sends nothing itself.
     */
    private fun requestLocationPermission() {
        val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        val deniedMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "txt_onepass_permission_guide"))
        val builder = PermissionHelper.Builder(mActivity, PERMISSION_REQ_CODE_LOCATION, *permissions)
        // The helper receives this plugin's fragment and the plugin itself. The close button's
        // click listener calls onLocationDenied with this plugin.
        builder.setFragment(this.fragment)
        builder.setPlugin(this)
        builder.setDeniedMessage(deniedMessage)
        builder.setPositiveButton(mActivity.getString(ResourceIds.getStringId(mActivity, "txt_close"))) { di, id ->
            onLocationDenied(
                this,
                di,
                id,
            )
        }
        val permissionHelper = builder.build()
        if (permissionHelper.checkPermissions()) {
            val result = JsonObject2()
            val error = JsonObject2()
            result.put("permission", "location")
            error.put("message", "")
            sendResult(true, result, error)
        }

    }

    /**
     * A single PERMISSION_DENIED entry makes the whole answer false. For example, [GRANTED,
     * DENIED] sends false with permission location, while an empty grantResults leaves
     * isAllGranted true.
     */
    override fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        var isAllGranted = true
        for (grantResult in grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                isAllGranted = false
                break
            }
        }
        val result = JsonObject2()
        val error = JsonObject2()
        // Request codes other than the location one are still answered, labelled UnKnown.
        result.put("permission", if (requestCode == PERMISSION_REQ_CODE_LOCATION) "location" else "UnKnown")
        error.put("message", "")
        sendResult(isAllGranted, result, error)
    }

    /**
     * Ignores di and id and always reports failure, with an empty result and the message
     * permission denied.
     */
    private fun onLocationDenied(plugin: SettingPlugin, di: DialogInterface, id: Int) {
        val result = JsonObject2()
        val error = JsonObject2()
        error.put("message", "permission denied")
        plugin.sendResult(false, result, error)
    }
}
