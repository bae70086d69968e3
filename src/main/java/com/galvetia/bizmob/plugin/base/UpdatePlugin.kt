/*
 * Builds a ZZ0006 request from the stored content versions, the app and OS versions and the screen
 * type, and sends it through REQUEST_TR. VersionListener moves the reply to a pool thread. There,
 * a major update clears the content and installs its zip, and a minor update installs over it. The
 * stored versions follow each finished install, and progress runs 0–50 for the major and 50–100
 * for the minor. Every failure answers through fail with CE0001, with NE0003 for I/O, or with the
 * server's own code.
 */
package com.galvetia.bizmob.plugin.base

import android.os.AsyncTask
import android.os.Build
import app.config.AppConfig
import app.file.ZipUtil
import app.log.AppLog
import app.resource2.ImageLoader
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.plugin.PluginExecutor
import com.galvetia.bizmob.core.util.AppUtil
import com.galvetia.bizmob.core.util.JsonUtil
import json.*
import json.JsonObject2
import path.AppPathProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * UPDATE: asks the app server for the content version (ZZ0006), downloads and unzips the newer
 * major and minor content, and answers with the server's reply, which carries "isMajorUpdated" or
 * "update_type" when content was installed. Only a failure has a "result" key (false), with
 * error_code and error_text, as SplashFragment.UpdateCallback reads it.
 */
class UpdatePlugin : BMCPlugin() {
    private val TAG = "UpdatePlugin"
    private val CONTENT_ROOT = ImageLoader.ROOT_PATH + ImageLoader.CONTENT_ROOT

    override fun handleCall(request: JsonObject2?) {
        try {
            val storage = manager.getStorage()!!
            // Without a content directory, the versions are reset to 0, so the request reports
            // nothing installed.
            if (!File(CONTENT_ROOT).exists()) {
                storage.contentsMajorVersion = "0"
                storage.contentsMinorVersion = "0"
            }
            // Only the first two parts are sent: 8.1.0 gives 8.1, and a bare 14 gives 14.0.
            val osVersion = Build.VERSION.RELEASE.split(".")
            var message = JsonUtil.buildHeader(null, "ZZ0006", "")
            message = JsonUtil.addBodyString(message, "app_key", storage.appKey)
            // A stored version that is not a number throws here and answers CE0001.
            message = JsonUtil.addBodyInt(message, "content_major_version", storage.contentsMajorVersion.toInt())
            message = JsonUtil.addBodyInt(message, "content_minor_version", storage.contentsMinorVersion.toInt())
            message = JsonUtil.addBodyString(message, "app_version", appVersion())
            message = JsonUtil.addBodyString(message, "os_type", "Android")
            message = JsonUtil.addBodyString(message, "os_version", osVersion[0] + "." + osVersion.getOrElse(1) { "0" })
            message = JsonUtil.addBodyString(message, "display_type", if (AppUtil.isLargeScreenDevice(activity!!)) "TABLET" else "PHONE")
            val param = JsonObject2().put("message", message).put("trcode", "ZZ0006").put("read_timeout", 10000).put("progress", false)
            manager.executeNativeCall("REQUEST_TR", JsonObject2().put("param", param), VersionListener())
        } catch (e: Exception) {
            fail("CE0001", e.toString())
        }
    }

    private fun appVersion(): String = activity!!.packageManager.getPackageInfo(activity!!.packageName, 0).versionName ?: ""

    private fun fail(code: String, text: String) {
        AppLog.error(TAG, "update failed: $code $text")
        sendCallback(JsonObject2().putBoolean("result", false).put("error_code", code).put("error_text", text))
    }

    /** The reply may come on the main thread: the downloads run on a background one. */
    inner class VersionListener : PluginExecutor {
        override fun execute(type: String?, callbackName: String?, reply: JsonObject2?) = AsyncTask.THREAD_POOL_EXECUTOR.execute {
            try {
                val header = reply!!.getJsonObject("header")
                // A failed server header forwards the server's own error code and text.
                if (!header.getBoolean("result")) {
                    fail(header.optString("error_code"), header.optString("error_text"))
                    return@execute
                }
                val body = reply.getJsonObject("body")
                // Without content_result, nothing is installed and the reply goes back as it came.
                if (body.optBoolean("content_result")) {
                    val storage = manager.getStorage()!!
                    val major = body.optString("content_major_filename")
                    val minor = body.optString("content_minor_filename")
                    if (major.isNotEmpty()) {
                        // The old content is removed first, so no file of the previous major
                        // version remains.
                        File(CONTENT_ROOT).deleteRecursively()
                        install(major, body.optString("s3_contents_major_url"), 0)
                        // Versions are saved only after an install returns; the minor goes back to
                        // 0 because it belongs to the new major.
                        storage.contentsMajorVersion = body.getInt("content_major_version").toString()
                        storage.contentsMinorVersion = "0"
                        reply.putBoolean("isMajorUpdated", true)
                    }
                    if (minor.isNotEmpty()) {
                        install(minor, body.optString("s3_contents_minor_url"), 50)
                        storage.contentsMinorVersion = body.getInt("content_minor_version").toString()
                        // update_type minor is added only when there was no major update.
                        if (major.isEmpty()) reply.put("update_type", "minor")
                    }
                    setProgressPer(100)
                }
                sendCallback(reply)
            } catch (e: Exception) {
                // I/O failures, including a bad HTTP status or a failed unzip, answer NE0003;
                // others answer CE0001.
                fail(if (e is java.io.IOException) "NE0003" else "CE0001", e.toString())
            }
        }
    }

    /** Downloads one content zip (from its S3 URL on AWS, else from the update server) and unzips it over the content. */
    private fun install(fileName: String, s3Url: String, progressFrom: Int) {
        val storage = manager.getStorage()!!
        // The S3 URL is used only on AWS and when the server gave one; otherwise the URL is built
        // from the stored update server, with https only when updateSSL is set.
        val url = if (AppConfig.IS_AWS && s3Url.isNotEmpty()) s3Url else
            (if (storage.updateSSL) "https://" else "http://") + storage.updateIp + ":" + storage.updatePort + "/" +
                storage.updateContext + "/download/update/content?file_name=" + fileName + "&mode=1&os_type=Android"
        // Only the file-name part is kept, so the zip goes directly into the root path.
        val zip = File(AppPathProvider.rootPath, File(fileName).name)
        zip.parentFile!!.mkdirs()
        val connection = URL(url).openConnection() as HttpURLConnection
        if (connection.responseCode != HttpURLConnection.HTTP_OK) throw java.io.IOException("HTTP ${connection.responseCode} for $fileName")
        // The length is -1 when unknown, and then no progress is reported during that download.
        val total = connection.contentLengthLong
        connection.inputStream.use { input ->
            zip.outputStream().use { output ->
                val buffer = ByteArray(8192)
                var done = 0L
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    done += n
                    // Each download fills 50 points: with three quarters of a minor zip read, 50 +
                    // 37 = 87.
                    if (total > 0) setProgressPer(progressFrom + (done * 50 / total).toInt())
                }
            }
        }
        try {
            // The zip is unpacked into ROOT_PATH rather than the content path, and a false result
            // counts as an I/O failure.
            if (!ZipUtil.unzipFile(zip, File(ImageLoader.ROOT_PATH))) throw java.io.IOException("Could not unzip $fileName")
        } finally {
            // The zip is deleted whether or not the unzip worked.
            zip.delete()
        }
    }
}
