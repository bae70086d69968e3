/*
 * Takes a photo with the camera app, saves it to a path built from the call's parameters and
 * reports the saved file back to the caller. handleCall resolves the directory and file name into
 * url, rejects names that escape that directory, and checks the camera permission. startCamera
 * then launches the capture intent with request code 23251 and records the path in root.
 * handleActivityResult reads that path back, may run the ROTATE_IMAGE native call on the file in
 * place, and sendImageInfo returns the file's size, path and name through listener.
 */
package com.galvetia.bizmob.core.plugin.base

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import androidx.core.content.FileProvider
import app.file.FileUtil
import app.resource2.ResourceIds
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.plugin.PluginExecutor
import com.galvetia.bizmob.core.util.PermissionHelper
import java.io.File
import org.json.JSONException
import org.json.JSONObject

class CameraPlugin : BMCPlugin() {

    /**
     * Carries directory, picture_name, file_path and callback from startCamera to
     * handleActivityResult, which takes the image path only from here.
     */
    private var root: JSONObject? = JSONObject()
    private lateinit var mActivity: Activity
    private var param: JSONObject? = null
    private var data: JSONObject? = null
    /**
     * handleCall turns the default "external" into "camera" before path resolution, so
     * FileUtil.resolvePath is never passed "external" from this class.
     */
    private var target_directory_type = "external"
    private var target_directory = ""
    private var directory = ""
    private var picture_name = ""
    private var imagePath = ""
    /**
     * When true, the captured file goes through ROTATE_IMAGE before its info is sent back.
     */
    private var rotate = true

    private var requiredPermissions: PermissionHelper? = null
    private val REQ_CODE_PERMISSION_CAMERA = 141

    companion object {
        private const val CALLBACK = "callback"
        private const val DIRECTORY = "directory"
        private const val PICTURE_NAME = "picture_name"
    }

    /**
     * Output file path, built as the resolved directory plus the picture name; handleCall appends
     * to it with += and startCamera hands it to the camera app.
     */
    private var url : String = ""

    override fun handleCall(data: JSONObject?) {
        this.data = data
        try {
            // A null activity, or a null data at the next check, throws here and is reported as
            // ERR001 by the last catch.
            mActivity = activity!!

            // Without a "param" object nothing below runs and no result is sent at all.
            if (data!!.has("param")) {
                param = data.getJSONObject("param")
                if (param!!.has(CALLBACK)) {
                    callback = param!!.getString(CALLBACK)
                }

                if (param!!.has("target_directory_type")) {
                    target_directory_type = param!!.getString("target_directory_type")
                }

                // "directory" wins over "target_directory" when both are given.
                if (param!!.has(DIRECTORY)) {
                    directory = param!!.getString(DIRECTORY)
                    target_directory = directory
                } else if (param!!.has("target_directory")) {
                    target_directory = param!!.getString("target_directory")
                }

                if (param!!.has(PICTURE_NAME)) {
                    picture_name = param!!.getString(PICTURE_NAME)
                }

                if (param!!.has("rotate")) {
                    rotate = param!!.getBoolean("rotate")
                }

                if ("external" == target_directory_type) {
                    target_directory_type = "camera"
                }

                // From here target_directory holds the resolved path; an empty result selects the
                // app's own Pictures directory under external files.
                target_directory = FileUtil.resolvePath(
                    target_directory_type,
                    target_directory
                )

                if (target_directory == "") {
                    url += (mActivity).getExternalFilesDir(
                        Environment.DIRECTORY_PICTURES
                    )
                } else {
                    url += target_directory
                    val file = File(target_directory)
                    if (!file.exists()) {
                        file.mkdirs()
                    }
                }

                // baseDir is taken before the file name is appended, so it is the directory the
                // name must stay inside.
                val baseDir = File(url)
                url += if (picture_name != "") {
                    // True only when the first "/" in url is its last character, e.g. url "/"
                    // (indexOf 0, 0 + 1 == length 1); for "/sdcard/pics" indexOf is 0 and length
                    // 12, so "/" plus the name is appended.
                    if (url.indexOf("/") + 1 == url.length) {
                        picture_name
                    } else {
                        "/" + picture_name
                    }
                } else {
                    if (url.indexOf("/") + 1 == url.length) {
                        // Without picture_name the file is named after the current time in
                        // milliseconds, as "<millis>.jpg".
                        System.currentTimeMillis().toString() + ".jpg"
                    } else {
                        "/" + System.currentTimeMillis() + ".jpg"
                    }
                }

                // Both paths are compared in canonical form, so a picture_name such as "../x.jpg"
                // resolves outside baseDir and is rejected; the exception reaches the generic
                // catch and the caller gets ERR001.
                if (!isInsideDirectory(baseDir, File(url))) {
                    throw IllegalArgumentException("Invalid picture name")
                }

                val requiredPermissionsRaw =
                    arrayOf(Manifest.permission.CAMERA)
                // The built helper is kept in requiredPermissions so handlePermissionsResult can
                // match its request code and show its denied dialog.
                val builder = PermissionHelper.Builder(
                    mActivity,
                    REQ_CODE_PERMISSION_CAMERA,
                    *requiredPermissionsRaw
                )
                builder.setFragment(fragment)
                builder.setPlugin(this)
                builder.setDeniedMessage(
                    mActivity.getString(
                        ResourceIds.getStringId(
                            mActivity,
                            "txt_camera_permission_guide"
                        )
                    )
                )
                // The dialog's close button is the only place in this class that reports ERR003.
                builder.setPositiveButton(
                    mActivity.getString(
                        ResourceIds.getStringId(
                            mActivity,
                            "txt_close"
                        )
                    ),
                    DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                        var error: JSONObject? = null
                        try {
                            error = JSONObject()
                            error.put("code", "ERR003")
                            error.put("message", "Permission denied")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        sendResult(false, JSONObject(), error)
                    }
                )
                requiredPermissions = builder.build()

                // If permission is not yet granted, startCamera is not called here;
                // handlePermissionsResult starts it once every requested permission is granted.
                if (requiredPermissions!!.checkPermissions()) {
                    startCamera(data)
                }
            }
        } catch (e: JSONException) {
            // A parameter of the wrong JSON type, e.g. a non-boolean "rotate", lands here; both
            // catches send the same ERR001.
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

    /**
     * Acts only on request code 23251, the code startCamera launches with.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.handleActivityResult(requestCode, resultCode, intent)

        if (requestCode == 23251) {
            // A cancel is reported only when a callback name was supplied; otherwise the caller
            // hears nothing.
            if (resultCode == Activity.RESULT_CANCELED) {
                if (!TextUtils.isEmpty(callback)) {
                    val result = JSONObject()
                    val error = JSONObject()
                    error.put("code", "ERR002")
                    error.put("message", "did cancel")

                    sendResult(false, result, error)
                }
            } else {
                try {
                    val root = this.root
                    if (root != null) {
                        // Recreates the recorded directory if it is missing by the time the result
                        // arrives.
                        if (root.has(DIRECTORY) && root.has(PICTURE_NAME)) {
                            val dir = root.getString(DIRECTORY)
                            val dirPicture = File(dir)

                            if (!dirPicture.exists()) {
                                dirPicture.mkdirs()
                            }
                        }

                        // getString throws if startCamera never stored file_path; that exception
                        // is only printed below and no result is sent.
                        imagePath = root.getString("file_path")
                    }

                    if (rotate) {
                        val rotateRequest = JSONObject()
                        val rotateParam = JSONObject()
                        // Source and target are the same absolute path, so the rotation rewrites
                        // the captured file in place with orientation "0".
                        rotateParam.put("source_path_type", "absolute")
                        rotateParam.put("source_path", imagePath)
                        rotateParam.put("target_path_type", "absolute")
                        rotateParam.put("target_path", imagePath)
                        rotateParam.put("orientation", "0")
                        rotateParam.put("progress", false)
                        rotateParam.put(CALLBACK, "")
                        rotateRequest.put("id", "ROTATE_IMAGE")
                        rotateRequest.put("param", rotateParam)
                        // The file info is sent from the executor callback whatever the rotation
                        // result, so the caller hears back only after ROTATE_IMAGE calls back.
                        manager.executeNativeCall("ROTATE_IMAGE", rotateRequest, object : PluginExecutor {
                            override fun execute(type: String?, callback: String?, result: JSONObject?) {
                                try {
                                    sendImageInfo()
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        })
                    } else {
                        sendImageInfo()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun handlePermissionsResult(requestCode: Int, permissions: Array<String>,
                                         grantResults: IntArray) {
        if (requestCode == requiredPermissions!!.getRequestCode()) {
            val deniedPermissions = ArrayList<String?>()

            // grantResults and permissions are parallel arrays, so index i pairs each result with
            // its permission name.
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i])
                }
            }

            if (deniedPermissions.size > 0) {
                // -- 거부인경우 처리
                requiredPermissions!!.showDeniedDialog()
            } else {
                // -- 허용인경우 처리
                startCamera(data)
            }
        }
    }

    fun startCamera(data: JSONObject?){
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        var photoUri: Uri? = null

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            photoUri = Uri.fromFile(File(url))
        } else {
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // getUriForFile throws unless the authority, package name plus ".fileprovider",
            // matches a declared provider and url lies in a path it exposes.
            photoUri = FileProvider.getUriForFile(
                mActivity,
                mActivity.packageName + ".fileprovider",
                File(url)
            )
        }

        // EXTRA_OUTPUT makes the camera app write the full-size image to this Uri.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        launchIntent(cameraIntent, 23251)

        try {
            // handleActivityResult later reads file_path from root to find the image.
            root!!.put(DIRECTORY, target_directory)
            root!!.put(PICTURE_NAME, picture_name)
            root!!.put("file_path", url)
            root!!.put(CALLBACK, callback)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * True only for files strictly below base: with base "/a/b" the prefix is "/a/b/", so
     * "/a/b/c.jpg" passes while "/a/bc.jpg" and "/a/b" itself fail.
     */
    private fun isInsideDirectory(base: File, file: File): Boolean {
        val basePath = base.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }

    private fun sendImageInfo() {
        val result = JSONObject()

        try {
            val imageFile = File(imagePath)

            // A missing file gives size 0 rather than an error, so the caller still gets path and
            // filename.
            if (imageFile.exists()) {
                result.put("size", imageFile.length())
            } else {
                result.put("size", 0)
            }

            result.put("path", imagePath)
            // uri carries the same plain path as path, not a content Uri.
            result.put("uri", imagePath)
            result.put("filename", imageFile.name)
            // Read after any rotation; File.length returns 0 for a missing file.
            result.put("originSize", imageFile.length())
        } catch (e: Exception) {
            e.printStackTrace()
            result.put("size", 0)
        } finally {
            // Asks the media scanner to index the file so gallery apps can list it; the completion
            // lambda does nothing.
            MediaScannerConnection.scanFile(mActivity, arrayOf(imagePath), null) { path, uri ->

            }

            // Sits in finally so a result is sent even if building it failed; the constant
            // "callback" goes as the type, with the stored callback name.
            listener!!.execute(CALLBACK, callback, result)
        }
    }
}
