/*
 * Carries out file requests from the plugin bridge. The request's "id" picks one of five actions:
 * move, copy, remove, exists or directory listing. Each path and its path type are first turned
 * into a real path by FileUtil.resolvePath. The FileUtil outcome is then written into a JSON
 * reply. Every branch leaves a boolean under "result", which the final sendResult reads to report
 * success or failure. Malformed parameters are answered with code ERR001 and any other exception
 * with PLG001, both sent with an empty result object.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.galvetia.bizmob.core.plugin.BMCPlugin
import app.file.FileUtil
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FilePlugin : BMCPlugin() {

    /**
     * Set again at the start of every handleCall from the base class activity, and used for the
     * package name and content resolver when images are removed.
     */
    private lateinit var mActivity: Activity

    override fun handleCall(request: JSONObject?) {

        var result = JSONObject()

        try {
            // If no activity is attached, activity!! throws, and the general catch answers with
            // PLG001.
            mActivity = activity!!

            // A missing "id" or "param" raises JSONException, which is answered as ERR001.
            val id = request!!.getString("id")
            val param = request.getJSONObject("param")

            when (id) {

                "MOVE_FILE" -> {

                    val sourcePath	 			= param.getString("source_path")
                    val sourcePathType			= param.getString("source_path_type")

                    val targetPath	 			= param.getString("target_path")
                    val targetPathType			= param.getString("target_path_type")

                    // Both paths go through resolvePath with their own type, so the reply's
                    // file_path is the resolved target, not the string the caller sent.
                    val finalSourcePath = FileUtil.resolvePath(sourcePathType!!, sourcePath!!)
                    val finalTargetPath = FileUtil.resolvePath(targetPathType!!, targetPath!!)

                    // The FileUtil outcome goes straight into "result", so a failed move is
                    // reported as a failure with the same reply shape.
                    var moveResult = FileUtil.moveFile(finalSourcePath, finalTargetPath)

                    result.put("result", moveResult)
                    result.put("file_path", finalTargetPath)
                }

                "COPY_FILE" -> {

                    val sourcePath = param.getString("source_path")
                    val sourcePathType = param.getString("source_path_type")

                    val targetPath = param.getString("target_path")
                    val targetPathType = param.getString("target_path_type")

                    val finalSourcePath	= FileUtil.resolvePath(sourcePathType!!, sourcePath!!)
                    val finalTargetPath= FileUtil.resolvePath(targetPathType!!, targetPath!!)

                    var copyResult = FileUtil.copyFile(finalSourcePath, finalTargetPath)

                    result.put("result", copyResult)
                    result.put("file_path", finalTargetPath)
                }

                "REMOVE_FILES" -> {

                    // Each entry is handled on its own, and one failed delete does not stop later
                    // entries. The reply list holds one object per entry, in request order.
                    val list = param.getJSONArray("list")

                    val removeFileList = JSONArray()

                    for (i in 0 until list.length()) {

                        // An entry that is not a JSONObject makes this cast throw. That aborts the
                        // whole request with PLG001, and no partial list is sent.
                        val item = list[i] as JSONObject

                        val sourcePath = item.getString("source_path")
                        val sourcePathType = item.getString("source_path_type")

                        val finalSourcePath = FileUtil.resolvePath(sourcePathType!!, sourcePath!!)

                        // Remove the image's MediaStore entry before the file itself is deleted
                        try {

                            // Only these path types get a MediaStore lookup; any other type goes
                            // straight to file deletion.
                            when (sourcePathType) {
                                "external", "camera", "download", "absolute", "temporary" -> {


                                    // Resolved paths that begin with the app's package name skip
                                    // the MediaStore lookup entirely.
                                    if (!finalSourcePath.startsWith(mActivity.packageName)) {

                                        val dotPosition = finalSourcePath.lastIndexOf(".")

                                        // Without a dot, dotPosition + 1 is 0 and extension is the
                                        // whole path, but the dotPosition check below rejects that
                                        // case. For example, "/a/photo.JPG" yields "JPG", which
                                        // matches case-insensitively.
                                        val extension = finalSourcePath.substring(dotPosition + 1)

                                        if (dotPosition != -1 && (
                                                        extension.equals("gif", true) ||
                                                                extension.equals("jpeg", true) ||
                                                                extension.equals("jpg", true) ||
                                                                extension.equals("jpe", true) ||
                                                                extension.equals("png", true))) {

                                            val filePath = Uri.parse(finalSourcePath).path

                                            val cursor = mActivity.contentResolver.query(
                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                    null,
                                                    MediaStore.Images.Media.DATA + "=?", arrayOf(filePath), null)!!

                                            // Reads column 0 of the first matching row as the row
                                            // id. If nothing matches, that read throws; the catch
                                            // below only logs it, and the file is still deleted.
                                            val id = cursor.use { it.moveToNext(); it.getInt(0) }

                                            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toLong())

                                            // This removes only the media row; the file on disk is
                                            // deleted after the try block.
                                            mActivity.contentResolver.delete(uri, null, null)
                                        }
                                    }
                                }
                            }

                        } catch (e: Exception) {
                            // MediaStore cleanup failures are only logged, so they never prevent
                            // the file deletion that follows.
                            e.printStackTrace()
                        }

                        val mediaItem = JSONObject()
                        // Each file's deletion outcome is recorded in its own entry, together with
                        // the resolved path.
                        val removeResult = FileUtil.deleteFile(File(finalSourcePath))

                        mediaItem.put("result", removeResult)
                        mediaItem.put("file_path", finalSourcePath)

                        removeFileList.put(mediaItem)
                    }

                    // The overall result is true whenever the loop completes, even if some or
                    // every delete failed. Callers must inspect each entry's own "result".
                    result.put("result", true)
                    result.put("list", removeFileList)
                }

                "EXISTS_FILE" -> {

                    val sourcePath = param.getString("source_path")
                    val sourcePathType = param.getString("source_path_type")

                    val finalSourcePath = FileUtil.resolvePath(sourcePathType!!, sourcePath!!)

                    val existsResult = FileUtil.fileExists(finalSourcePath)

                    result.put("result", existsResult)
                    // When the file is missing, file_path is sent as an empty string instead of
                    // the resolved path.
                    result.put("file_path", if (existsResult) finalSourcePath else "")
                }

                "GET_DIRECTORY" -> {

                    val sourceDirectory = param.getString("source_directory")
                    val sourceDirectoryType = param.getString("source_directory_type")

                    val finalSourceDirectory = FileUtil.resolvePath(sourceDirectoryType!!, sourceDirectory!!)

                    // Replaces the reply wholesale with FileUtil's object. That object must carry
                    // a boolean "result", or the send step below throws.
                    result = FileUtil.getDirectoryInfo(finalSourceDirectory)
                }
            }

            // An unrecognised id leaves result empty. getBoolean then throws JSONException, and
            // the caller receives ERR001.
            sendResult(result.getBoolean("result"), result, null)

        } catch (e: JSONException) {
            // This handler sits before the general Exception handler because JSONException is a
            // subclass; otherwise parameter errors would be reported as PLG001.
            e.printStackTrace()
            val error = JSONObject()
            try {
                error.put("code", "ERR001")
                error.put("message", "Parameter error")
            } catch (e1: JSONException) {
                e1.printStackTrace()
            } finally {
                // Sending from finally ensures the error reply still goes out even if filling the
                // error object fails.
                sendResult(false, JSONObject(), error)
            }

        } catch (e: Exception) {
            // Covers everything else, such as a missing activity or a non-object entry in the
            // remove list.
            e.printStackTrace()
            val error = JSONObject()
            try {
                error.put("code", "PLG001")
                error.put("message", "Unknown error")
            } catch (e1: JSONException) {
                e1.printStackTrace()
            } finally {
                sendResult(false, JSONObject(), error)
            }
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Nothing plugin-specific happens here; the call only passes through to the base class.
        super.handleActivityResult(requestCode, resultCode, data)
    }

}
