/*
 * Lets a script caller pick images through CustomGalleryActivity once storage read access is held.
 * handleCall copies type_list, callback and max_count into fields, builds a PermissionHelper for
 * the permissions that suit the API level, and launches the gallery at once when checkPermissions
 * returns true. Otherwise launchGallery is reached from handlePermissionsResult, or the denied
 * dialog is shown. handleActivityResult turns the gallery's reply into success with an images
 * array or an ERR002 cancel.
 */
package com.galvetia.bizmob.plugin.base

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import app.resource2.ResourceIds
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.PermissionHelper
import com.galvetia.bizmob.view.image.CustomGalleryActivity
import json.*
import json.JsonArray
import json.JsonException
import json.JsonObject2

class CustomGalleryPlugin : BMCPlugin() {

    private lateinit var mActivity: Activity
    private var storagePermission: PermissionHelper? = null
    /**
     * These fields keep their values between calls, so a param that omits type_list, callback or
     * max_count reuses the earlier call's value or the defaults here.
     */
    private var typeList: JsonArray = JsonArray()
    private var maxCount = 5

    private val CUSTOM_GALLERY_CODE = 2222

    /**
     * Used both for the PermissionHelper request and for matching in handlePermissionsResult, so
     * both places depend on this one value.
     */
    private val REQ_PERMISSION_READ_EXTERNAL_STORAGE = 4001
    private val REQ_CODE_PERMISSION_SETTING = 4002

    override fun handleCall(call: JsonObject2?) {
        try {
            // Kept in a lateinit field because launchGallery and the dialog handlers run later,
            // outside this call.
            mActivity = activity!!

            if (call!!.hasKey("param")) {
                val param = call.getJsonObject("param")
                if (param.hasKey("type_list"))
                    typeList = param.getJsonArray("type_list")
                if (param.hasKey("callback"))
                    callback = param.getString("callback")
                if (param.hasKey("max_count"))
                    maxCount = param.getInt("max_count")
            }

            // Below API 33 (TIRAMISU) one legacy storage permission is requested; from 33 on,
            // separate image and video permissions replace it.
            val permission = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            } else {
                arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
                )
            }

            // Stored in a field because handlePermissionsResult later calls showDeniedDialog on
            // this helper.
            storagePermission = PermissionHelper.Builder(
                mActivity, REQ_PERMISSION_READ_EXTERNAL_STORAGE, *permission
            )
                .also { it.setFragment(fragment); it.setPlugin(this) }
                .setNegativeButton(
                    mActivity.getString(ResourceIds.getStringId(mActivity, "txt_setting"))
                ) { _, _ ->
                    try {
                        // Opens this app's system settings page so the user can grant access by
                        // hand; the reply comes back under REQ_CODE_PERMISSION_SETTING.
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + mActivity.packageName))
                        launchIntent(intent, REQ_CODE_PERMISSION_SETTING)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
                .also { it.setDeniedMessage(
                    mActivity.getString(
                        ResourceIds.getStringId(mActivity, "txt_gallery_permission_guide")
                    )
                ) }
                .setPositiveButton(
                    mActivity.getString(ResourceIds.getStringId(mActivity, "txt_close"))
                ) { _, _ ->
                    val result = JsonObject2()
                    // Choosing close ends the call as a failure with ERR003 and an empty result
                    // object.
                    try {
                        result.put("code", "ERR003")
                        result.put(
                            "message",
                            "storage permission denied, cannot proceed."
                        )
                    } catch (e: JsonException) {
                        e.printStackTrace()
                    }
                    sendResult(false, JsonObject2(), result)
                }
                .build()

            // When this returns false, the gallery is not launched here.
            if (storagePermission!!.checkPermissions()) {
                launchGallery()
            }

        } catch (e: JsonException) {
            e.printStackTrace()
            val error = JsonObject2()
            error.put("code", "ERR001")
            error.put("message", "Parameter error")
            sendResult(false, JsonObject2(), error)
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)

        if (requestCode == CUSTOM_GALLERY_CODE) {

            val result = JsonObject2()
            val error = JsonObject2()
            // A null intent or a missing result extra is reported the same way as result=false.
            if (data != null && data.hasExtra("result")) {
                val isSelect = data.getBooleanExtra("result", false)
                if (isSelect) {
                    try {
                        result.put("images", JsonArray(data.getStringExtra("images")))
                    } catch (e: JsonException) {
                        e.printStackTrace()
                    }
                } else {
                    error.put("code", "ERR002")
                    error.put("message", "did cancel")
                }
            } else {
                error.put("code", "ERR002")
                error.put("message", "did cancel")
            }
            // The success flag reads the same extra again, so it is true only when result=true;
            // then error is empty, otherwise result is empty and error holds ERR002.
            sendResult(data?.getBooleanExtra("result", false) ?: false, result, error)
        }
    }

    override fun handlePermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // One non-granted entry is enough to show the denied dialog, e.g. images granted but video
        // refused on API 33+.
        if (requestCode == REQ_PERMISSION_READ_EXTERNAL_STORAGE) {
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    storagePermission!!.showDeniedDialog()
                    return
                }
            }
        }

        launchGallery()
    }

    fun launchGallery() {
        val intent = Intent(mActivity, CustomGalleryActivity::class.java)
        // typeList travels as JSON text; the gallery's reply returns to handleActivityResult under
        // CUSTOM_GALLERY_CODE.
        intent.putExtra("typeList", typeList.toString())
        intent.putExtra("max_count", maxCount)

        launchIntent(intent, CUSTOM_GALLERY_CODE)
    }
}
