/*
 * Downloads a list of files named in a plugin request and reports each outcome through sendResult.
 * handleCall reads the request's param object into shared fields (callback type, progress dialog
 * title and message), then walks uri_list and, for each entry, picks an absolute http/https
 * download, a download relative to the configured storage server, an unsupported-protocol error,
 * or a skip when the target exists and overwrite is false. Both download paths open an
 * HttpURLConnection, follow at most one 301/302, and stream the body through saveResponseToFile,
 * which posts percentage updates to the UI thread via handler. Results go out per item in
 * "each_list" mode or are gathered in fullList and sent once. internalDownload reads param, so
 * handleCall must set it first.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.app.ProgressDialog
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.BMCPlugin
import path.AppPathProvider as PathProvider
import json.*
import json.JsonArray
import json.JsonException
import json.JsonObject2
import app.log.AppLog
import org.apache.http.client.HttpResponseException
import app.resource2.ResourceIds
import app.file.FileUtil
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL

class DownloadPlugin : BMCPlugin() {
    private val TAG = this.toString()
    private val PROGRESS = "progress"
    private val PROVIDER = "provider"
    private val NATIVE = "native"
    private val TYPE = "type"
    private val URI_LIST = "uri_list"
    private val URI = "uri"
    private val TARGET_PATH = "target_path"
    private val TARGET_PATH_TYPE = "target_path_type"
    private val OVERWRITE = "overwrite"
    private val FILE_ID = "file_id"
    private val RESULT = "result"
    private val FILE_PATH = "file_path"
    private val CURRENT_COUNT = "current_count"
    private val TOTAL_COUNT = "total_count"
    private val ERROR_TEXT = "message"
    private val ERROR_CODE = "code"
    /**
     * 8 KiB, used both as the BufferedInputStream size and as the chunk size of each read in
     * saveResponseToFile.
     */
    private val BUFFER_SIZE = 1024 * 8
    private var buffer = ByteArray(BUFFER_SIZE)
    /**
     * Set by internalDownload to the target file, which is then passed to saveResponseToFile.
     */
    private var file: File? = null
    /**
     * Assigned in handleCall before any download starts; internalDownload dereferences it with !!,
     * so calling internalDownload before handleCall throws.
     */
    private var param: JsonObject2? = null
    /**
     * Becomes true only when progress.provider equals "native"; every show, dismiss and
     * minimum-display wait is gated on it.
     */
    private var progressbar_visible = false
    private var progress = 0
    private var return_download_path = ""
    /**
     * "each_list" sends one result per entry; any other value collects entries in fullList, and
     * the combined result is sent only when the value is exactly "full_list".
     */
    private var callbackType = "each_list"
    private var progressTitle = ""
    private var progressMsg = ""
    private lateinit var mActivity: Activity
    /**
     * Receives each entry's result object when callbackType is not "each_list"; sent under the key
     * "list" after the loop.
     */
    private var fullList: JsonArray = JsonArray()
    /**
     * Downloads an absolute URL to return_path and returns an object with result, file_path and an
     * empty message on success, or result false with code and message on any exception.
     */
    private fun externalDownload(
            activity: Activity?,
            url: String,
            return_path: String
    ): JsonObject2 {
        AppLog.debug(TAG, "externalDownload")
        val jo = JsonObject2()
        try {
            // The parent directory must exist before saveResponseToFile opens the file with
            // RandomAccessFile.
            createParentDirectory(return_path)
            val file = File(return_path)
            var urlConnection = URL(url).openConnection() as HttpURLConnection
            // 30 s connect and read timeouts; exceeding either surfaces as SocketTimeoutException
            // and maps to NE0002 below.
            urlConnection.connectTimeout = 30000
            urlConnection.readTimeout = 30000
            urlConnection.doInput = true
            urlConnection.connect()
            // Only a single 301 or 302 hop is followed by hand here; the Location header is opened
            // as a new absolute URL with the same timeouts.
            if (urlConnection.responseCode == HttpURLConnection.HTTP_MOVED_TEMP || urlConnection.responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                val location = urlConnection.getHeaderField("Location")
                urlConnection = URL(location).openConnection() as HttpURLConnection
                urlConnection.connectTimeout = 30000
                urlConnection.readTimeout = 30000
                urlConnection.doInput = true
                urlConnection.connect()
            }
            // saveResponseToFile either returns true or throws, including HttpResponseException
            // for any status of 400 or above, so failures land in the catch below.
            val success = saveResponseToFile(urlConnection, file)
            jo.put(RESULT, success)
            jo.put(FILE_PATH, return_path)
            jo.put(ERROR_TEXT, "")
        } catch (e: Exception) {
            // Deleting the partial file matters because handleCall skips entries whose target
            // already exists when overwrite is false, so a truncated file would otherwise be
            // reported as present on a later call.
            try {
                val file = File(return_path)
                if (file.exists()) {
                    file.delete()
                }
                jo.put(RESULT, false)
                // Order matters: HttpResponseException, ConnectException and
                // SocketTimeoutException are all IOException subclasses, so they must be tested
                // before the IOException branch. For a 404 the code becomes "HE0" + 404 =
                // "HE0404".
                if (e is HttpResponseException) {
                    jo.put(ERROR_CODE, "HE0" + e.statusCode)
                    jo.put(ERROR_TEXT, e.message)
                } else if (e is ConnectException) {
                    jo.put(ERROR_CODE, "NE0001")
                    jo.put(ERROR_TEXT, e.message)
                } else if (e is SocketTimeoutException) {
                    jo.put(ERROR_CODE, "NE0002")
                    jo.put(ERROR_TEXT, e.message)
                } else if (e is IOException) {
                    jo.put(ERROR_CODE, "NE0003")
                    jo.put(ERROR_TEXT, e.message)
                } else if (e is NullPointerException) {
                    jo.put(ERROR_CODE, "CE0001")
                    jo.put(ERROR_TEXT, "NullPointerException")
                } else {
                    jo.put(ERROR_CODE, "CE0001")
                    jo.put(ERROR_TEXT, e.message)
                }
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }
        }
        return jo
    }

    /**
     * Downloads a path relative to the storage server into return_path and returns the same fields
     * as externalDownload plus file_id, total_count and current_count. The PathProvider download
     * path is switched to the target's parent directory for the duration and restored in the
     * finally block.
     */
    private fun internalDownload(
            activity: Activity?,
            url: String,
            return_path: String,
            compare_mode: Boolean,
            file_id: Int,
            total_count: Int,
            current_count: Int
    ): JsonObject2 {
        AppLog.debug(TAG, "internalDownload_HttpURLConnection")
        val jo = JsonObject2()
        var httpUrl: URI? = null
        val path: String
        // Saved so the finally block can restore the global download path whether or not the
        // download fails.
        path = PathProvider.getDownloadPath()
        try {
            var download_path = createParentDirectory(return_path)
            val index = return_path.lastIndexOf("/")
            // Takes the last path segment, e.g. "docs/a/report.pdf" gives "report.pdf"; with no
            // slash, or only a leading one, the whole string is used.
            val name = return_path.substring(if (index > 0) index + 1 else 0)
            var savePath: String
            AppLog.info(TAG, "uri:$url")
            PathProvider.setDownloadPath(download_path)
            val mode: Int
            // Defaults to 1 when the request has no "mode"; only mode 3 is treated differently
            // below.
            mode = if (param!!.has("mode")) param!!.getInt("mode") else 1
            savePath = download_path
            val file_path_obj = File(download_path)
            if (!file_path_obj.exists()) {
                file_path_obj.mkdirs()
            }
            // display_name from this object names the existing file that is deleted below before
            // the new download.
            val request = JsonObject2()
            val up_param = JsonObject2()
            request.put("param", up_param)
            up_param.put("display_name", name)
            up_param.put("uri", url)
            up_param.put("method", "direct")

            // In both branches an existing file with the same name in the parent directory is
            // deleted first, so the download always replaces it; handleCall passes false here.
            if (!compare_mode) {
                val oldFile = File(file_path_obj, up_param.getString("display_name"))
                if (oldFile.exists()) {
                    oldFile.delete()
                }
                var temp_path: String? = null
                if (mode == 3) {
                    temp_path = File(
                            file_path_obj,
                            "temp_" + up_param.getString("display_name")
                    ).absolutePath
                    download_path = File(file_path_obj, up_param.getString("display_name")).absolutePath
                } else {
                    download_path = File(file_path_obj, up_param.getString("display_name")).absolutePath
                }
            } else {
                val oldFile = File(file_path_obj, up_param.getString("display_name"))
                if (oldFile.exists()) {
                    oldFile.delete()
                }
                download_path = File(file_path_obj, up_param.getString("display_name")).absolutePath
            }
            // Created empty if missing; saveResponseToFile truncates it anyway before writing.
            val file_obj = File(return_path)
            file = file_obj
            if (!file_obj.exists()) {
                file_obj.createNewFile()
                AppLog.info("file download", file_obj.getAbsolutePath())
            }
            var urlConnection: HttpURLConnection? = null
            val protocol = PathProvider.getProtocol()
            val host = BMCManager.getStorage()!!.host()
            // A non-numeric port throws NumberFormatException, which is not an IOException and so
            // is reported as CE0001 with its message.
            val port = Integer.parseInt(BMCManager.getStorage()!!.port()!!)
            // The multi-argument URI constructor quotes characters that are illegal in path or
            // query. For url "files/a b.pdf?v=1" and context path "ctx", the path becomes
            // "/ctx/files/a%20b.pdf" and the query "v=1"; without "?" the query is null.
            httpUrl = URI(
                    protocol,
                    null,
                    host,
                    port,
                    "/" + BMCManager.getStorage()!!.contextPath() + "/" + url.substringBefore("?"),
                    if (url.contains("?")) url.substringAfter("?") else null,
                    null
            )
            AppLog.debug(TAG, "url.toString() = $httpUrl")
            urlConnection = URL(httpUrl.toString()).openConnection() as HttpURLConnection
            urlConnection.connectTimeout = 30000
            urlConnection.readTimeout = 30000
            urlConnection.doInput = true
            urlConnection.connect()
            if (urlConnection.responseCode == HttpURLConnection.HTTP_MOVED_TEMP || urlConnection.responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                val location = urlConnection.getHeaderField("Location")
                urlConnection = URL(location).openConnection() as HttpURLConnection
                urlConnection.connectTimeout = 30000
                urlConnection.readTimeout = 30000
                urlConnection.doInput = true
                urlConnection.connect()
            }
            AppLog.info(TAG, "SET download path : $savePath")
            // Records the last target handed to saveResponseToFile.
            return_download_path = return_path
            val success = saveResponseToFile(urlConnection, file!!)
            jo.put(RESULT, success)
            jo.put(FILE_PATH, return_path)
            jo.put(FILE_ID, file_id)
            jo.put(TOTAL_COUNT, total_count)
            jo.put(CURRENT_COUNT, current_count)
            jo.put(ERROR_TEXT, "")
            // Disconnect is reached only on success; on exceptions the catch below builds the
            // error result instead.
            urlConnection.disconnect()
        } catch (e: Exception) {
            try {
                val file = File(return_path)
                if (file.exists()) {
                    file.delete()
                }
                jo.put(RESULT, false)
                if (e is HttpResponseException) {
                    jo.put(ERROR_CODE, "HE0" + e.statusCode)
                    jo.put(ERROR_TEXT, e.message)
                } else if (e is ConnectException) {
                    jo.put(ERROR_CODE, "NE0001")
                    jo.put(ERROR_TEXT, e.message)
                } else if (e is SocketTimeoutException) {
                    jo.put(ERROR_CODE, "NE0002")
                    jo.put(ERROR_TEXT, e.message)
                } else if (e is IOException) {
                    jo.put(ERROR_CODE, "NE0003")
                    jo.put(ERROR_TEXT, e.message)
                } else if (e is NullPointerException) {
                    jo.put(ERROR_CODE, "CE0001")
                    jo.put(ERROR_TEXT, "NullPointerException")
                } else {
                    jo.put(ERROR_CODE, "CE0001")
                    jo.put(ERROR_TEXT, e.message)
                }
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }
        } finally {
            // Runs after both success and failure so other users of PathProvider see the original
            // download path again.
            PathProvider.setDownloadPath(path)
            AppLog.info(TAG, "Restore download path : $path")
        }
        return jo
    }

    /**
     * Returns the text before the last '/' and creates that directory tree if needed, e.g.
     * "/storage/app/x.png" gives "/storage/app"; for "x.png" or "/x.png" it returns "".
     */
    private fun createParentDirectory(return_path: String): String {
        val index = return_path.lastIndexOf('/')
        val parent = if (index > 0) return_path.substring(0, index) else ""
        val parent_obj = File(parent)
        if (!parent_obj.exists()) {
            parent_obj.mkdirs()
        }
        return parent
    }

    /**
     * The dialog belongs to the base plugin; showing is posted to handler so it runs on the UI
     * thread while downloads run on the calling thread.
     */
    private fun showProgressDialog() {
        if (progressbar_visible) {
            handler.post { showProgressDialogOnUiThread(this@DownloadPlugin) }
        }
    }

    private fun showProgressDialogOnUiThread(plugin: DownloadPlugin) {
        // Title and message come from handleCall, either from the request's progress object or
        // from the string resources.
        if (plugin.dialog != null) {
            plugin.dialog!!.setTitle(plugin.progressTitle)
            (plugin.dialog as ProgressDialog).setMessage(plugin.progressMsg)
            (plugin.dialog as ProgressDialog).show()
        }
    }

    /**
     * Streams the response body into file and returns true; failure is signalled only by
     * exceptions, never by a false return.
     */
    private fun saveResponseToFile(response: HttpURLConnection, file: File): Boolean {
        var inputStream: BufferedInputStream? = null
        var outputFile: RandomAccessFile? = null
        // Checked before the file is opened, so error statuses throw with the server's code and
        // message, which callers turn into HE0 codes.
        if (response.responseCode >= 400) throw HttpResponseException(response.responseCode, response.responseMessage)
        try {
            outputFile = RandomAccessFile(file.absolutePath, "rw")
            // RandomAccessFile in "rw" mode keeps existing bytes, so the length is reset to avoid
            // leftover tail data from a longer previous file.
            outputFile.setLength(0)
            inputStream = BufferedInputStream(
                response.inputStream,
                BUFFER_SIZE
            )
            // Worked example with contentLength 20000 and full 8192-byte reads: percentages 40,
            // 81, then 100 are posted. When the length is unknown it is -1, every computed
            // percentage is negative, and no update is posted.
            val length = response.contentLength.toFloat()
            var progress = 0
            val data = ByteArray(BUFFER_SIZE)
            var tmpLen = 0
            var totalLen = 0f
            while (inputStream.read(data).also { tmpLen = it } != -1) {
                totalLen += tmpLen
                outputFile.write(data, 0, tmpLen)
                val prog = (totalLen / length * 100).toInt()
                // Posting only when the integer percentage rises limits UI updates to one per
                // percentage point.
                if (prog > progress) {
                    progress = prog
                    handler.post { updateProgressOnUiThread(this@DownloadPlugin, prog) }
                }
            }
        } catch (e: Exception) {
            // Rethrown so the caller's catch maps it to an error code; the finally block still
            // closes both streams, each in its own try so one failed close does not skip the
            // other.
            e.printStackTrace()
            throw e
        } finally {
            try {
                inputStream?.close()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
            try {
                outputFile?.close()
            } catch (e2: IOException) {
                e2.printStackTrace()
            }
        }
        return true
    }

    /**
     * Pushes the percentage to the base plugin through setProgressPer and, when a dialog exists,
     * to its progress bar.
     */
    private fun updateProgressOnUiThread(plugin: DownloadPlugin, progress: Int) {
        plugin.setProgressPer(progress)
        if (plugin.dialog != null) {
            (plugin.dialog as ProgressDialog).progress = progress
        }
    }

    private fun dismissProgressDialog() {
        if (progressbar_visible) {
            handler.post { dismissProgressDialogOnUiThread(this@DownloadPlugin) }
        }
    }

    /**
     * The bar is reset to 0 before dismissing so the next showing starts empty.
     */
    private fun dismissProgressDialogOnUiThread(plugin: DownloadPlugin) {
        if (plugin.dialog != null) {
            (plugin.dialog as ProgressDialog).progress = 0
            (plugin.dialog as ProgressDialog).dismiss()
        }
    }

    /**
     * Entry point for a plugin call. Every error, including a missing activity or request or a
     * malformed JSON field, is caught and reported as PLG001 "Unknown error"; the finally block
     * always dismisses a native dialog, holding it open for at least 200 ms.
     */
    override fun handleCall(request: JsonObject2?) {
        var displayTime: Long = 0
        try {
            var progressView: JsonObject2? = null
            var uriList: JsonArray? = null
            mActivity = activity!!
            param = request!!.getJsonObject("param")
            // A type inside the progress object, read further down, overrides this value.
            if (param!!.has(TYPE)) {
                callbackType = param!!.getString(TYPE)
            }
            if (param!!.has(PROGRESS)) {
                progressView = param!!.getJsonObject(PROGRESS)
            }
            if (param!!.has(URI_LIST)) {
                uriList = param!!.getJsonArray(URI_LIST)
                AppLog.debug(TAG, "uri_list = " + uriList.length())
            }
            if (progressView != null) {
                if (progressView.has(PROVIDER)) {
                    val type = progressView.getString(PROVIDER)
                    // displayTime is recorded only for the native provider; it is the start of the
                    // 200 ms minimum display time.
                    if (type == NATIVE) {
                        displayTime = System.currentTimeMillis()
                        progressbar_visible = true
                    }
                }
                // When no title is given, the string resource named "txt_download_title" is looked
                // up by name; the message below falls back to "txt_downloading" in the same way.
                progressTitle =
                        if (progressView.has("title")) progressView.getString("title")!! else mActivity.getString(
                                ResourceIds.getStringId(
                                        mActivity,
                                        "txt_download_title"
                                )
                        )
                progressMsg =
                        if (progressView.has("message")) progressView.getString("message")!! else mActivity.getString(
                                ResourceIds.getStringId(
                                        mActivity,
                                        "txt_downloading"
                                )
                        )
                if (progressView.has(TYPE)) {
                    callbackType = progressView.getString(TYPE)
                }
            }
            // Shown once before the loop and dismissed after it, not once per file.
            showProgressDialog()
            if (uriList != null && uriList.length() > 0) {
                val total_cnt: Int
                total_cnt = uriList.length()
                for (i in 0 until total_cnt) {
                    val uriJo = uriList.getJsonObject(i)
                    var url = uriJo.getString(URI)
                    val file_id = uriJo.getInt(FILE_ID)
                    val overwrite = uriJo.getBoolean(OVERWRITE)
                    val target_path = uriJo.getString(TARGET_PATH)
                    val target_type = uriJo.getString(TARGET_PATH_TYPE)
                    // Combines the target path type and path into the local file path that is
                    // downloaded to and returned to the caller.
                    val download_path = FileUtil.resolvePath(target_type!!, target_path!!)
                    val cur_cnt = i + 1
                    var file_jo: JsonObject2? = null
                    // Downloads when overwrite is true or the target is missing; otherwise the
                    // entry goes to the skip branch below without any network access.
                    if (overwrite || !File(download_path).exists()) {
                        if (url.startsWith("https://") || url.startsWith("http://")) {
                            file_jo = externalDownload(mActivity, url, download_path)
                            file_jo.put(FILE_ID, file_id)
                            file_jo.put(TOTAL_COUNT, total_cnt)
                            file_jo.put(CURRENT_COUNT, cur_cnt)
                            if (file_jo.getBoolean(RESULT)) {
                                // Only image files under external storage are handed to the media
                                // scanner so they appear in media queries; the scan callback takes
                                // no action.
                                val sc_path = Environment.getExternalStorageDirectory().toString()
                                if (download_path.startsWith(sc_path) && FileUtil.isImageFile(
                                                download_path
                                        )
                                ) {
                                    MediaScannerConnection.scanFile(
                                            mActivity,
                                            arrayOf(download_path),
                                            null
                                    ) { path, uri -> onExternalFileScanned(path, uri) }
                                }
                            }
                            // Per-item reporting: on success the entry's object is sent as data;
                            // on failure an empty data object is sent with the entry's object as
                            // the error.
                            if (callbackType == "each_list") {
                                if (file_jo!!.getBoolean(RESULT)) {
                                    sendResult(file_jo.getBoolean(RESULT), file_jo, null)
                                } else {
                                    sendResult(file_jo.getBoolean(RESULT), JsonObject2(), file_jo)
                                }
                            } else {
                                fullList.add(file_jo)
                            }
                        } else if (url.startsWith("ftp://") || url.startsWith("svn://")) {
                            file_jo = JsonObject2()
                            file_jo.put(ERROR_CODE, "ERR004")
                            file_jo.put(ERROR_TEXT, "Not support protocal")
                            file_jo.put(FILE_ID, file_id)
                            file_jo.put(TOTAL_COUNT, total_cnt)
                            file_jo.put(CURRENT_COUNT, cur_cnt)
                            if (callbackType == "each_list") {
                                dismissProgressDialog()
                                sendResult(false, JsonObject2(), file_jo)
                            } else {
                                fullList.add(file_jo)
                            }
                        } else {
                            // Any other value is treated as a path on the configured storage
                            // server.
                            file_jo = internalDownload(
                                    mActivity,
                                    url,
                                    download_path,
                                    false,
                                    file_id,
                                    total_cnt,
                                    cur_cnt
                            )
                            if (file_jo.getBoolean(RESULT)) {
                                val sc_path = Environment.getExternalStorageDirectory().toString()
                                if (download_path.startsWith(sc_path) && FileUtil.isImageFile(
                                                download_path
                                        )
                                ) {
                                    MediaScannerConnection.scanFile(
                                            mActivity,
                                            arrayOf(download_path),
                                            null
                                    ) { path, uri -> onFileScanned(path, uri) }
                                }
                            }
                            if (callbackType == "each_list") {
                                if (file_jo.getBoolean(RESULT)) {
                                    sendResult(file_jo.getBoolean(RESULT), file_jo, null)
                                } else {
                                    sendResult(file_jo.getBoolean(RESULT), JsonObject2(), file_jo)
                                }
                            } else {
                                fullList.add(file_jo)
                            }
                        }
                    } else {
                        // A skipped entry reports only file_path and file_id, without result or
                        // the count fields, and is always sent as a success.
                        file_jo = JsonObject2()
                        file_jo.put(FILE_PATH, download_path)
                        file_jo.put(FILE_ID, file_id)
                        try {
                            Thread.sleep(100)
                        } catch (e: Exception) {
                        }
                        if (callbackType == "each_list") {
                            sendResult(true, file_jo, null)
                        } else {
                            fullList.add(file_jo)
                        }
                    }
                }
                // Closes the dialog after the last entry; the finally block calls dismiss again.
                dismissProgressDialog()
                // The whole collected list is sent once, with success true, even if some entries
                // failed.
                if (callbackType == "full_list") {
                    val full_jo = JsonObject2()
                    full_jo.put("list", fullList)
                    sendResult(true, full_jo, null)
                }
            } else {
                // A missing or empty uri_list is a parameter error: ERR001 with total_count and
                // current_count set to -1.
                if (progressbar_visible) {
                    val delay = 200
                    val nowDisplayTime = System.currentTimeMillis()
                    val dtime = nowDisplayTime - displayTime
                    // Worked example: if the dialog appeared 50 ms ago, dtime is 50 and the thread
                    // sleeps 150 ms, so the dialog stays up for at least 200 ms.
                    if (dtime < delay && dtime > 0) {
                        try {
                            Thread.sleep(delay - dtime)
                        } catch (e: InterruptedException) {
                        }
                    }
                    dismissProgressDialog()
                }
                val jo = JsonObject2()
                jo.put(ERROR_CODE, "ERR001")
                jo.put(ERROR_TEXT, "Parameter error")
                jo.put(TOTAL_COUNT, -1)
                jo.put(CURRENT_COUNT, -1)
                sendResult(false, JsonObject2(), jo)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (progressbar_visible) {
                val delay = 200
                val nowDisplayTime = System.currentTimeMillis()
                val dtime = nowDisplayTime - displayTime
                if (dtime < delay && dtime > 0) {
                    try {
                        Thread.sleep(delay - dtime)
                    } catch (e1: InterruptedException) {
                    }
                }
                dismissProgressDialog()
            }
            try {
                val err_jo = JsonObject2()
                err_jo.put(ERROR_CODE, "PLG001")
                err_jo.put(ERROR_TEXT, "Unknown error")
                sendResult(false, JsonObject2(), err_jo)
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }
        } finally {
            // keep the native progress dialog visible for at least 200 ms before dismissing it
            if (progressbar_visible) {
                val delay = 200
                val nowDisplayTime = System.currentTimeMillis()
                val dtime = nowDisplayTime - displayTime
                if (dtime < delay && dtime > 0) {
                    try {
                        Thread.sleep(delay - dtime)
                    } catch (e: InterruptedException) {
                    }
                }
                dismissProgressDialog()
            }
        }
    }

    /**
     * Completion callback for media scans of server downloads; it takes no action.
     */
    private fun onFileScanned(path: String, uri: Uri?) {}

    /**
     * Completion callback for media scans of absolute-URL downloads; it takes no action.
     */
    private fun onExternalFileScanned(path: String, uri: Uri?) {}
}
