/*
 * Checks for content updates in tester builds, and either resets local content or downloads and
 * unpacks newer content bundles. handleCall reads the callback name and tester flag. A non-tester
 * call zeroes the stored versions, empties the content folder and restarts. A tester call saves
 * the main server settings, points storage at the download server and sends ZZ0006.
 * TrResponseListener parses the reply, handleContentUpdate picks a major or minor bundle, and
 * ContentUpdateListener unzips it, records versions and chains a minor download or restarts.
 * Ending paths call applyRootUrl so storage returns to the main server.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import android.content.Context
import android.os.Build
import app.file.ZipUtil
import json.*
import json.JsonArray
import json.JsonException
import json.JsonObject2
import app.log.AppLog
import path.AppPathProvider
import app.resource2.ImageLoader
import app.resource2.ResourceIds
import app.config.AppConfig
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.plugin.PluginExecutor
import com.galvetia.bizmob.core.util.AppUtil
import com.galvetia.bizmob.core.util.JsonUtil
import java.io.File

class TesterUpdatePlugin : BMCPlugin() {

    /**
     * Set to true once a downloaded major bundle starts being applied in ContentUpdateListener.
     */
    var bMajar = false
    /**
     * Holds the server's content_result flag; when it is false, handleContentUpdate only reports
     * result true and downloads nothing.
     */
    var contentResult = false
    var contentMajor = 0
    var contentMinor = 0
    /**
     * Holds the full ZZ0006 reply, so the major branch can flag isMajorUpdated on it and the
     * chained minor download can pass it along.
     */
    var httpResult: JsonObject2? = null

    var contentMajorFilename: String? = null
    var contentMinorFilename: String? = null
    /**
     * The S3 URLs are overwritten only when the reply contains them, so otherwise they keep
     * earlier values, which are null on the first run.
     */
    var s3_contents_major_url: String? = null
    var s3_contents_minor_url: String? = null

    /**
     * Set from the call's app_tester parameter; if parsing throws, it keeps its previous value,
     * which starts as false and sends handleCall down the reset path.
     */
    private var appTester = false

    private val TAG = TesterUpdatePlugin::class.java.simpleName
    private lateinit var mActivity: Activity

    private val RESOURCE_ROOT = ImageLoader.ROOT_PATH
    /**
     * This folder is emptied before a major unzip and on reset, while bundles are unzipped into
     * RESOURCE_ROOT one level above it.
     */
    private val CONTENT_ROOT = RESOURCE_ROOT + ImageLoader.CONTENT_ROOT + "/"

    /**
     * Downloaded files land here; file names are appended directly, and every name is checked with
     * isInDownloadRoot before it is used.
     */
    private var DOWNLOAD_ROOT = AppPathProvider.rootPath

    private val CONTEXT_CONTENT = "content"
    val OS_TYPE = "os_type"

    private var resultCallback = ""
    /**
     * Holds the main server settings captured in handleCall, so applyRootUrl can restore them
     * after the request ran against the download server.
     */
    private var root_url_ip = ""
    private var root_url_port = ""
    private var root_url_dir = ""
    /**
     * Holds the download server settings that applyDownloadServerSettings writes into the live
     * storage before the ZZ0006 request.
     */
    private var root_download_url_ip = ""
    private var root_download_url_port = ""
    private var root_download_url_dir = ""
    private var is_ssl = false
    private var is_ssl_download = false

    override fun handleCall(param: JsonObject2?) {
        try {
            // mActivity must be set here, because the download progress messages are later read
            // from its string resources.
            mActivity = activity!!
            val jsonObject = param!!.getJsonObject("param")
            if (jsonObject.has("callback")) {
                resultCallback = jsonObject.getString("callback")
            }
            if (jsonObject.has("app_tester")) {
                appTester = jsonObject.getBoolean("app_tester")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // Non-tester path: both stored and saved versions drop to 0 and the content folder is
        // emptied, so the restarted app reports no installed content.
        if (appTester == false) {
            manager.getStorage()!!.contentsMajorVersion = "0"
            manager.getStorage()!!.contentsMinorVersion = "0"

            manager.saveSetting("contents_major_version", "0")
            manager.saveSetting("contents_minor_version", "0")

            val rootDir = File(CONTENT_ROOT)
            deleteRecursively(rootDir)
            exitAndRestartApp()
            return
        } else {
            // Both setting groups are copied out before applyDownloadServerSettings overwrites the
            // live storage values, or the main server could not be restored.
            root_url_ip = manager.getStorage()!!.ip
            root_url_port = manager.getStorage()!!.port
            root_url_dir = manager.getStorage()!!.dir
            is_ssl = manager.getStorage()!!.serverSSL

            root_download_url_ip = manager.getStorage()!!.downloadIp
            root_download_url_port = manager.getStorage()!!.downloadPort
            root_download_url_dir = manager.getStorage()!!.downloadDir
            is_ssl_download = manager.getStorage()!!.updateSSL

        }

        try {
            // From here on, storage points at the download server, so every exit path has to call
            // applyRootUrl.
            applyDownloadServerSettings()

            val resRequest = JsonObject2()
            val param = JsonObject2()

            // A stored version that is not integer text makes parseInt in buildVersionRequest
            // throw, which lands in the catch below and reports failure.
            var trMsg = buildVersionRequest(mActivity)
            param.put("message", trMsg)
            param.put("trcode", "ZZ0006")
            param.put("read_timeout", 10000)
            param.put("progress", true)
            param.put("app_tester", appTester)
            resRequest.put("param", param)

            // The reply arrives later in TrResponseListener; nothing after this call waits for it.
            manager.executeNativeCall("REQUEST_TR", resRequest, TrResponseListener())

        } catch (e: Exception) {
            e.printStackTrace()
            AppLog.error(TAG, "response::fail::" + e)

            // Restores the main server, because applyDownloadServerSettings may already have
            // switched storage before the exception.
            applyRootUrl()
            val result = JsonObject2()
            result.put("result", false)
            result.put("message", "테스트 모드 실패")

            postResult(result)
        }

    }

    /**
     * Posts the result through the handler to the listener's callback method, under the callback
     * name stored by handleCall; an exception from the listener is only printed.
     */
    private fun postResult(result: JsonObject2?) {
        handler.post {
            try {
                listener!!.execute("callback", resultCallback, result)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds a DOWNLOAD_FILE request with one uri_list entry that saves uri to DOWNLOAD_ROOT plus
     * displayName and overwrites any file already there. A JsonException returns the request as
     * far as it got, or null if buildHeader itself threw.
     */
    private fun makeDownloadFileObject(
        displayName: String?,
        uri: String?,
        type: String,
        msg: String
    ): JsonObject2? {
        var request: JsonObject2? = null
        try {
            request = JsonUtil.buildHeader(null, "", "sessionid1")
            val param = JsonObject2()
            request.put("param", param)
            param.put("display_name", displayName)
            param.put("uri", uri)
            val fileObject = JsonObject2()
            val fileArray = JsonArray()
            fileObject.put("uri", uri)
            fileObject.put("file_id", 0)
            fileObject.put("target_path", DOWNLOAD_ROOT + displayName)
            fileObject.put("target_path_type", "external")
            fileObject.put("overwrite", true)
            fileArray.add(fileObject)
            param.put("uri_list", fileArray)

            AppLog.debug("UpdatePlugin", "makeDownloadFileObject() message = $msg")

            param.put("callback", "")
            param.put("type", "full_list")
            param.put("progress", JsonObject2()
            )
        } catch (e: JsonException) {
            e.printStackTrace()
        }

        return request
    }


    /**
     * Returns false without downloading when the name resolves outside DOWNLOAD_ROOT, and also
     * when building or sending the request throws, including on a null request. Otherwise it
     * returns true, and completion is reported to downloadListener.
     */
    fun startDownload(
        jsonResultObj: JsonObject2?,
        fileName: String?,
        downloadUrl: String,
        downloadMessage: String,
        downloadListener: PluginExecutor?
    ): Boolean {
        return try {
            if (!isInDownloadRoot(fileName)) {
                AppLog.info(TAG, "invalid download file name: $fileName")
                return false
            }
            setProgressMessage(downloadMessage)
            val message = makeDownloadFileObject(fileName, downloadUrl, "direct", downloadMessage)
            AppLog.info(TAG, message.toString())

            manager.executeNativeCall("DOWNLOAD_FILE", message!!, downloadListener)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

    }

    /**
     * ZZ0006 버전 확인 요청 전문 생성
     * OS 버전이 *.*.* 형태인 경우 상위 2자리만 사용됨
     * ex) 4.2.1 -> 4.2
     */
    private fun buildVersionRequest(context: Context?): JsonObject2? {
        val contentsRoot = File(CONTENT_ROOT)

        // A missing content folder means nothing is installed, so versions are reported as 0
        // whatever storage held.
        if (!contentsRoot.exists()) {
            manager.getStorage()!!.contentsMajorVersion = "0"
            manager.getStorage()!!.contentsMinorVersion = "0"
        }

        var majorInt = Integer.parseInt(manager.getStorage()!!.contentsMajorVersion!!)
        var minorInt = Integer.parseInt(manager.getStorage()!!.contentsMinorVersion!!)
        var request: JsonObject2? = null
        try {
            val osVersion = Build.VERSION.RELEASE
            // Example: "4.2.1" splits into 4, 2 and 1 and becomes "4.2"; a release of "14" has one
            // token and becomes "14.0".
            val token = osVersion.split(".").toTypedArray()
            val os_version = if (token.size > 1) {
                token[0] + "." + token[1]
            } else {
                osVersion + ".0"
            }

            // display_type lives in the companion object and is read later when download URLs are
            // built, so this method must run before handleContentUpdate.
            display_type = if (AppUtil.isLargeScreenDevice(context!!)) "TABLET" else "PHONE"

            // If a JsonException is thrown, the body keeps only the fields added before it.
            request = JsonUtil.buildHeader(null, "ZZ0006", "")
            request = JsonUtil.addBodyString(request, "app_key", manager.getStorage()!!.appKey)
            request = JsonUtil.addBodyInt(request, "content_minor_version", minorInt)
            request = JsonUtil.addBodyBoolean(request, "app_tester", appTester)
            request = JsonUtil.addBodyString(request, "os_version", os_version)
            request = JsonUtil.addBodyInt(request, "content_major_version", majorInt)
            request = JsonUtil.addBodyString(request, "os_type", "Android")
            request = JsonUtil.addBodyString(request, "display_type", display_type)
        } catch (e: JsonException) {
            e.printStackTrace()
        }

        return request
    }

    /**
     * Asks the native EXIT_APP handler to restart the app; ExitAppListener ignores whatever it
     * reports back.
     */
    private fun exitAndRestartApp() {
        val appExitObject = JsonObject2()
        val appExitParamObject = JsonObject2()
        appExitObject.put("param", appExitParamObject)
        appExitParamObject.put("kill_type", "restart")
        val executor = ExitAppListener()
        BMCManager.executeNativeCall("EXIT_APP", appExitObject, executor)
    }

    internal class ExitAppListener : PluginExecutor {

        override fun execute(method: String?, arg: String?, result: JsonObject2?) {

        }
    }

    /**
     * Handles the ZZ0006 reply. A true header result stores the version fields and continues to
     * handleContentUpdate. A false result, a missing header, a missing reply or an exception
     * restores the main server and posts result false with a message.
     */
    internal inner class TrResponseListener : PluginExecutor {
        override fun execute(method: String?, arg: String?, result: JsonObject2?) {


            httpResult = result


            val errResult = JsonObject2()
            try {
                if (result != null) {
                    val header: JsonObject2? = result.getJsonObject("header")
                    AppLog.info(TAG, "header::" + header)

                    if (header != null) {
                        if (header.getBoolean("result") == true) {
                            AppLog.info(TAG, "result:trCode:$result")
                            val body = result.getJsonObject("body")
                            contentResult = body.getBoolean("content_result")
                            contentMajorFilename = body.getString("content_major_filename")
                            contentMinorFilename = body.getString("content_minor_filename")
                            contentMajor = body.getInt("content_major_version")
                            contentMinor = body.getInt("content_minor_version")
                            // The S3 keys are optional; when they are absent, the fields keep
                            // their previous values.
                            if(body.has("s3_contents_major_url"))
                                s3_contents_major_url = body.getString("s3_contents_major_url")
                            if(body.has("s3_contents_minor_url"))
                                s3_contents_minor_url = body.getString("s3_contents_minor_url")
                            var log  = StringBuffer()

                            log.append("============== Version Result ==================\n")
                            log.append("contentResult: $contentResult"+"\n")
                            log.append("contentMajorFilename: $contentMajorFilename"+"\n")
                            log.append("contentMinorFilename: $contentMinorFilename"+"\n")
                            log.append("contentMajor: $contentMajor" + " - " + manager.getStorage()!!.contentsMajorVersion+"\n")
                            log.append("contentMinor: $contentMinor" + " - " + manager.getStorage()!!.contentsMinorVersion+"\n")
                            log.append("============== Version Result ==================\n")
                            AppLog.info(TAG, log.toString())

                            // handleContentUpdate runs inside this try, so its exceptions also end
                            // in the failure branch below.
                            handleContentUpdate(result)
                        } else {
                            applyRootUrl()
                            AppLog.info(TAG, "result::false")
                            errResult.put("result", false)
                            errResult.put("message", header.getString("error_text"))

                            postResult(errResult)
                        }
                    } else {
                        applyRootUrl()
                        AppLog.info(TAG, "header::notFound")
                        errResult.put("result", false)
                        errResult.put("message", "ZZ0006 response :: header is not found")

                        postResult(errResult)
                    }
                } else {
                    applyRootUrl()
                    AppLog.info(TAG, "resultNotFound")
                    errResult.put("result", false)
                    errResult.put("message", "ZZ0006 response :: result is not found")

                    postResult(errResult)
                }
            } catch (e: Exception) {
                applyRootUrl()
                e.printStackTrace()
                errResult.put("result", false)
                errResult.put("message", "테스트 모드 실패")

                postResult(errResult)

            }

        }
    }

    /**
     * The major bundle wins over the minor one. Non-AWS example: contentMajorFilename "c.zip" with
     * display_type PHONE gives
     * "download/update/content?file_name=c.zip&mode=1&os_type=Android&display_type=PHONE".
     */
    private fun handleContentUpdate(result: JsonObject2) {
        val response = JsonObject2()

        if (contentResult) {


            var downloadFileName = ""
            var downloadMessage = ""
            var downloadUrl = ""
            var downloadUri = ""

            var isMajor = false
            // The AWS branch uses the S3 URL as it is and leaves the local file name to be taken
            // from the content filenames below.
            if (AppConfig.IS_AWS) {
                if (s3_contents_major_url!!.isNotEmpty()) {
                    downloadUrl = s3_contents_major_url!!
                    isMajor = true
                } else if (s3_contents_minor_url!!.isNotEmpty()) {
                    downloadUrl = s3_contents_minor_url!!
                }
            } else {
                if (contentMajorFilename!!.isNotEmpty()) {
                    downloadFileName = contentMajorFilename.orEmpty()
                    downloadUri = CONTEXT_CONTENT
                    downloadUrl = "download/update/" + downloadUri + "?file_name=" + downloadFileName + "&mode=1&" + OS_TYPE + "=Android&display_type=" + display_type
                    isMajor = true
                } else if (contentMinorFilename!!.isNotEmpty()) {
                    downloadFileName = contentMinorFilename.orEmpty()
                    downloadUri = CONTEXT_CONTENT
                    downloadUrl = "download/update/" + downloadUri + "?file_name=" + downloadFileName + "&mode=1&" + OS_TYPE + "=Android&display_type=" + display_type
                }
            }


            // An empty URL means neither bundle was offered, so the check ends with result true
            // and no download.
            if (downloadUrl.isNotEmpty()) {

                if (isMajor) {
                    downloadFileName = contentMajorFilename!!
                    // Marks the stored reply to record that a major bundle was chosen.
                    httpResult!!.put("isMajorUpdated", true)
                    downloadMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "u2t_txt_majorDown"))
                } else {
                    downloadFileName = contentMinorFilename!!
                    downloadMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "u2t_txt_minorDown"))
                }

                val contentListener = ContentUpdateListener(isMajor)

                // A minor-only download also removes any file left under the major file name.
                if (!isMajor) {
                    deleteDownloadFile(contentMajorFilename)
                }
                // Removes any earlier copy of the target file before the download begins.
                deleteDownloadFile(downloadFileName)
                startDownload(result, downloadFileName, downloadUrl, downloadMessage, contentListener)

            } else {
                applyRootUrl()
                response.put("result", true)
                postResult(response)
            }

        } else {
            applyRootUrl()
            response.put("result", true)
            postResult(response)
        }
    }

    /**
     * Handles DOWNLOAD_FILE completion; isMajor chooses between applying a minor bundle and
     * running the longer major sequence.
     */
    inner class ContentUpdateListener(private val isMajor: Boolean) : PluginExecutor {

        override fun execute(method: String?, arg: String?, result: JsonObject2?) {
            try {
                val response = JsonObject2()
                if (result!!.has("list")) {
                    val list = result.getJsonArray("list")
                    var isComplete = true
                    val size = list.length()
                    for (i in 0 until size) {
                        val item = list.getJsonObject(i)
                        isComplete = item.getBoolean("result")
                        if (item.has("code")) {
                            item.getString("code")
                        }

                    }
                    // On a reported failure, the main server is restored, result false is posted
                    // and nothing is unzipped.
                    if (!isComplete) {
                        response.put("result", false)
                        response.put("message", "테스트 모드 실패")

                        applyRootUrl()
                        postResult(response)
                        return
                    }
                }

                // Minor completion ends here: applyMinorUpdate unzips the bundle, records the
                // version and restarts.
                if (!isMajor) {
                    applyMinorUpdate()
                    return
                }
                bMajar = true

                AppLog.info(TAG, "App contentMajor update: start version - " + manager.getStorage()!!.contentsMajorVersion + contentMajorFilename)
                // The content folder is emptied before the new bundle is unpacked. Example: with
                // contentMajor 5, storage and settings become major "5" and minor "0", because any
                // minor bundle is applied afterwards.
                val rootDir = File(CONTENT_ROOT)
                deleteRecursively(rootDir)
                if (unzipDownloadedFile(RESOURCE_ROOT, contentMajorFilename)) {
                    manager.getStorage()!!.contentsMajorVersion = contentMajor.toString()
                    manager.getStorage()!!.contentsMinorVersion = "0"

                    manager.saveSetting("contents_major_version", contentMajor.toString())
                    manager.saveSetting("contents_minor_version", "0")

                    AppLog.info(TAG, "App contentMajor update: true version - " + manager.getStorage()!!.contentsMajorVersion)
                } else {
                    AppLog.info(TAG, "App contentMajor update: false")
                }

                var downloadFileName = ""
                var downloadMessage = ""
                var downloadUrl = ""
                var downloadUri = ""

                // The chained minor download repeats handleContentUpdate's minor choice, using the
                // same URL format.
                if (AppConfig.IS_AWS) {
                    if (!s3_contents_minor_url!!.isEmpty()) {
                        downloadUrl = s3_contents_minor_url!!
                    }
                } else if (!contentMinorFilename!!.isEmpty()) {
                    downloadFileName = contentMinorFilename.orEmpty()
                    downloadUri = CONTEXT_CONTENT
                    downloadUrl = "download/update/" + downloadUri + "?file_name=" + downloadFileName + "&mode=1&" + OS_TYPE + "=Android&display_type=" + display_type
                }

                if (downloadUrl.isNotEmpty()) {
                    deleteDownloadFile(contentMinorFilename)
                    downloadMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "u2t_txt_minorDown"))

                    // The new listener has isMajor false, so its completion goes to
                    // applyMinorUpdate; storage stays on the download server until that method
                    // restores it.
                    startDownload(httpResult, contentMinorFilename, downloadUrl, downloadMessage, ContentUpdateListener(false))

                } else {
                    // With no minor bundle, the main server is restored and the app restarts with
                    // the new major content.
                    applyRootUrl()
                    exitAndRestartApp()
                }

            } catch (e: Exception) {
                // An exception here restores the main server before the stack trace is printed.
                applyRootUrl()
                e.printStackTrace()
            }

        }

    }

    /** Unzips the downloaded minor content over the current content and restarts. */
    private fun applyMinorUpdate() {
        // The minor version is recorded only when the unzip succeeds; the restore and restart
        // happen either way.
        if (unzipDownloadedFile(RESOURCE_ROOT, contentMinorFilename)) {
            manager.getStorage()!!.contentsMinorVersion = contentMinor.toString()
            manager.saveSetting("contents_minor_version", contentMinor.toString())
        }
        applyRootUrl()
        exitAndRestartApp()
    }

    /**
     * Unpacks DOWNLOAD_ROOT plus filename into unzipPath and returns ZipUtil's result. It returns
     * false for a name outside DOWNLOAD_ROOT or when anything throws.
     */
    fun unzipDownloadedFile(unzipPath: String, filename: String?): Boolean {

        if (!isInDownloadRoot(filename)) {
            AppLog.info(TAG, "invalid zip file name: $filename")
            return false
        }
        val zipPath = DOWNLOAD_ROOT + filename
        AppLog.debug(TAG, "zipPath : $zipPath")
        AppLog.debug(TAG, "unzipPath : $unzipPath")
        val zipfile = File(zipPath)
        val unzipfile = File(unzipPath)
        var result = false
        try {
            result = ZipUtil.unzipFile(zipfile, unzipfile)
            // The archive is removed once unzipFile returns, whether it reported success or not.
            deleteDownloadFile(filename)
            try {
                Thread.sleep(200)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }

    /**
     * Names that resolve outside DOWNLOAD_ROOT are ignored, so this never deletes a file outside
     * that folder.
     */
    fun deleteDownloadFile(filename: String?) {
        //다운로드 파일 있을 경우, 삭제
        if (!isInDownloadRoot(filename)) {
            return
        }
        val path = DOWNLOAD_ROOT + filename
        val file = File(path)
        if (file.exists()) {
            AppLog.info(TAG, "$filename  Exist File Delete")
            file.delete()
        }
    }

    /**
     * Both paths are turned into canonical form, so ".." segments are resolved. Example:
     * "../x.zip" resolves to the root's parent folder and fails the prefix test. Appending the
     * separator stops a sibling folder whose name starts with the root's name from passing. Null,
     * empty or unresolvable names return false.
     */
    private fun isInDownloadRoot(filename: String?): Boolean {
        if (filename.isNullOrEmpty()) return false
        return try {
            val base = File(DOWNLOAD_ROOT).canonicalFile.path
            val prefix = if (base.endsWith(File.separator)) base else base + File.separator
            File(DOWNLOAD_ROOT + filename).canonicalFile.path.startsWith(prefix)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Writes the download server settings into storage, where the ZZ0006 request and the downloads
     * then read them; applyRootUrl undoes this.
     */
    private fun applyDownloadServerSettings() {
        val storage = manager.getStorage()!!
        storage.setIp(root_download_url_ip)
        storage.setPort(root_download_url_port)
        storage.setDir(root_download_url_dir)
        storage.serverSSL = is_ssl_download

        AppLog.info(TAG, "IP UPDATE로 변경!!!!")
    }

    private fun applyRootUrl() {

        val storage = manager.getStorage()!!
        storage.setIp(root_url_ip)
        storage.setPort(root_url_port)
        storage.setDir(root_url_dir)
        storage.serverSSL = is_ssl

        AppLog.info(TAG, "IP 원복!!!!")
    }

    /**
     * Works depth-first, so each folder's contents are removed before the folder itself. The
     * folder passed in is emptied but not deleted, and exceptions from delete are ignored.
     */
    fun deleteRecursively(file: File) {
        AppLog.info("FileUtil", "file.getAbsolutePath()" + file.absolutePath)
        if (file.absolutePath == "") {
            AppLog.info("FileUtil", "Error delete file$file")
            return
        }
        if (file.isDirectory) {
            for (child in file.listFiles()) {
                deleteRecursively(child!!)
                AppLog.info("FileUtil", "delete directory" + child.absolutePath + ", name:" + child.name)

                try {
                    child.delete()
                } catch (e: Exception) {

                }

            }
        } else {
            try {
                AppLog.info("FileUtil", "delete file" + file.absolutePath + ", name:" + file.name)
                file.delete()
            } catch (e: Exception) {

            }

        }
    }

    companion object {
        /**
         * Shared by all instances; buildVersionRequest writes it, and the download URL code reads
         * it.
         */
        private var display_type = ""
    }

}
