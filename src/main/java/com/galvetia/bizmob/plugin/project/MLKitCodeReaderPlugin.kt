/*
 * Opens a code-scanning activity and returns its outcome to a bridge callback. handleCall stores
 * the callback, code type and three display texts from "param", then launches
 * BarcodeScanningActivity if the camera permission is held; otherwise it asks for the permission.
 * handlePermissionsResult either launches the scanner or reports an error code.
 * handleActivityResult copies result, data and error from the activity's JSON "message" extra into
 * resultData and calls sendCallback. resultData and errorObj are instance fields reused across
 * calls, and showPermission is shared by all instances through the companion object.
 */
package com.galvetia.bizmob.plugin.project

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.fragment.BmcFragment
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.view.barcode.mlkit.BarcodeScanningActivity
import json.*
import json.JsonObject2

class MLKitCodeReaderPlugin : BMCPlugin() {

    private lateinit var mActivity: Activity
    private val REQ_CODE_PERMISSION_CAMERA = 141
    private val MLKIT_BARCODE_CODE = 1742

    /**
     * Overwritten only by keys present in a call, so omitted options keep the values from earlier
     * calls on this instance.
     */
    private var codeType: String = "barcode"
    private var titleText: String = ""
    private var subtitleText: String = ""
    private var noticeText: String = ""

    /**
     * The extras carry the stored options, and the activity's result comes back to
     * handleActivityResult under MLKIT_BARCODE_CODE.
     */
    private fun launchScanner() {
        val intent: Intent = Intent(mActivity, BarcodeScanningActivity::class.java).apply {
            putExtra("SCAN_ORIENTATION_LOCKED", true)
            putExtra("codeType", codeType)
            putExtra("titleText", titleText)
            putExtra("subtitleText", subtitleText)
            putExtra("noticeText", noticeText)
        }
        launchIntent(intent, MLKIT_BARCODE_CODE)
    }

    /**
     * Created once per plugin instance, so keys from an earlier reply remain unless overwritten.
     * For example, an "error" left by a denied request is still present in a later scan reply
     * unless the activity sends its own "error".
     */
    private val resultData = JsonObject2()
    private val errorObj = JsonObject2()
    override fun handleCall(data: JsonObject2?) {
        try {
            mActivity = activity!!
            // With no "param", nothing happens and no callback is sent.
            if (data!!.has("param")) {
                val param = data.getJsonObject("param")
                if (param.has("callback")) { callback = param.getString("callback") }
                if (param.has("code_type")) { codeType = param.getString("code_type") }
                if (param.has("title")) { titleText = param.getString("title") }
                if (param.has("subtitle")) { subtitleText = param.getString("subtitle") }
                if (param.has("notice")) { noticeText = param.getString("notice") }

                // Recorded before the request so handlePermissionsResult can compare the rationale
                // state before and after the prompt.
                showPermission = mActivity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    launchScanner()
                } else {
                    (fragment as BmcFragment).runningTask = this
                    fragment!!.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CODE_PERMISSION_CAMERA)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.handleActivityResult(requestCode, resultCode, intent)
        // Canceled or failed activity results produce no callback.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                MLKIT_BARCODE_CODE -> {
                    // The activity returns its outcome as a JSON string under "message"; only the
                    // result, data and error keys are copied.
                    val data: JsonObject2 = JsonObject2(intent!!.getStringExtra("message"))
                    if (data.has("result")) { resultData.putBoolean("result", data.getBoolean("result")) }
                    if (data.has("data")) { resultData.put("data", data.getString("data")) }
                    if (data.has("error")) { resultData.put("error", data.getJsonObject("error"))}

                    sendCallback(resultData)
                }
            }
        }
    }

    override fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQ_CODE_PERMISSION_CAMERA) {
            val permissionGranted = !grantResults.any { it == PackageManager.PERMISSION_DENIED }
            if (permissionGranted) {
                launchScanner()
            } else {
                // If the rationale flag is true after the denial, or was true before the prompt,
                // the error is ERR0004. Only when it is false both before and after is it ERR0002.
                if (mActivity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    errorObj.put("code", "ERR0004")
                    errorObj.put("text", "Permission Rejected")
                } else {
                    if (showPermission) {
                        errorObj.put("code", "ERR0004")
                        errorObj.put("text", "Permission Rejected")
                    } else {
                        errorObj.put("code", "ERR0002")
                        errorObj.put("text", "Permission denied")
                    }
                }
                resultData.putBoolean("result", false)
                resultData.put("error", errorObj)
                sendCallback(resultData)
            }
        }
    }

    companion object {
        /**
         * Shared by every instance and reset on each call that carries "param", so it reflects the
         * most recent call.
         */
        private var showPermission: Boolean = false
    }
}
