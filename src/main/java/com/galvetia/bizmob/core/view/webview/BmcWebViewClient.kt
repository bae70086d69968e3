/*
 * Routes a WebView's page loads, resource requests, errors and key events for either a BmcFragment
 * or a BMCSlideFragmentActivity, whichever constructor was used. The core is
 * shouldInterceptRequest. Depending on the stored serverMode, it serves a request from the APK's
 * contents assets, from files under the app data contents folder or external storage, or from
 * network connections, and hands the rest back to the WebView. After a page finishes, a
 * GET_DEVICEINFO native call resolves to PageFinishedCallback, which injects device info and
 * stored preferences, fires the ready event and reveals the fragment's view with an optional entry
 * animation. A failed load records errorURL, so the next finish of that URL skips injection.
 * ResourceRequestCallback resets the stored contents version and loads the error page when the
 * main frame failed.
 */
package com.galvetia.bizmob.core.view.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import app.fragment.BmcFragment
import app.log.AppLog
import app.resource2.ResourceIds

import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.PluginExecutor
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider
import com.galvetia.bizmob.core.util.AppUtil
import com.galvetia.bizmob.core.util.JsonUtil
import com.galvetia.bizmob.core.util.http.BaseHttpService
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity

import app.config.AppConfig


import json.*
import json.JsonException
import json.JsonObject

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.URISyntaxException
import java.net.URL
import java.net.URLConnection

/**
 * Exactly one of fragment and bmcSlideFragmentActivity is set, by whichever constructor ran. Every
 * callback checks which one is set to decide where to forward an event; the activity case goes to
 * the last entry of BMCInit.fragmentList.
 */
class BmcWebViewClient : WebViewClient {
    /**
     * URL of the last request reported to onReceivedError, subresources included. onPageFinished
     * compares against it to skip injection for that URL once and then clears it. Empty means no
     * pending failure.
     */
    private var errorURL = ""
    /**
     * Cleared by the first injection that reveals the fragment view, so showing and animating
     * happen at most once per client.
     */
    private var isFirst: Boolean = true

    /**
     * Prefix that, in the last serverMode branch, marks a start-page request: a root or
     * extension-less URL beginning with it gets contentsBasePath/index.html.
     */
    private val indexPage = "http://localhost"

    var bmcSlideFragmentActivity: BMCSlideFragmentActivity? = null
        private set

    var webView: ManagedWebView
        private set

    /**
     * Absolute contents folder inside the app data directory. For example, dataDir /data/user/0/p
     * gives /data/user/0/p/contents. shouldInterceptRequest matches request paths against it and
     * uses it as the root for local files.
     */
    private var contentsBasePath: String? = null

    var fragment: BmcFragment? = null
        private set

    /**
     * Needs a non-null fragment that is attached to an activity; otherwise the !! throws, because
     * the data directory is read from that activity.
     */
    constructor(fragment: BmcFragment?, view: ManagedWebView) {
        this.fragment = fragment
        this.webView = view
        this.contentsBasePath = this.fragment!!.activity!!.applicationInfo.dataDir + "/contents"
    }

    /**
     * Needs a non-null activity. It builds the same contents path from the activity's own
     * applicationInfo.
     */
    constructor(bmcSlideFragmentActivity: BMCSlideFragmentActivity?, view: ManagedWebView) {
        this.bmcSlideFragmentActivity = bmcSlideFragmentActivity
        this.webView = view
        this.contentsBasePath =
            this.bmcSlideFragmentActivity!!.applicationInfo.dataDir + "/contents"
    }

    /**
     * Tries the file name first, then fixed rules for script and wasm extensions, and last sniffs
     * the stream's leading bytes. Any exception is logged and the result found so far is returned,
     * which may be null.
     */
    private fun guessMimeType(path: String, inputStream: InputStream): String? {
        var mimeType: String? = null
        try {
            mimeType = URLConnection.guessContentTypeFromName(path)

            if (mimeType != null) {
                if (path.endsWith(".js") && mimeType == "image/x-icon") {
                    AppLog.debug(TAG, "We shouldn't be here");
                }
            }

            // Runs only when the name lookup gave null: .js and .mjs become application/javascript
            // and .wasm becomes application/wasm. Other names are sniffed from content, which
            // gives null for a stream that does not support mark.
            if (mimeType == null) {
                if (path.endsWith(".js") || path.endsWith(".mjs")) {
                    mimeType = "application/javascript";
                } else if (path.endsWith(".wasm")) {
                    mimeType = "application/wasm";
                } else {
                    mimeType = URLConnection.guessContentTypeFromStream(inputStream);
                }
            }
        } catch (e: Exception) {
            AppLog.error(TAG, "Unable to get mime type$path")
        }
        return mimeType
    }

    /**
     * Opens a path inside the APK assets through the application context held by BMCInit. A
     * missing asset throws IOException, and callers catch it to fall back.
     */
    @Throws(IOException::class)
    fun openAsset(filePath: String?): InputStream {
        return BMCInit.context!!.assets.open(filePath!!, AssetManager.ACCESS_STREAMING)
    }

    /**
     * Opens a device file by absolute path. A missing or unreadable file throws
     * FileNotFoundException.
     */
    @Throws(FileNotFoundException::class)
    fun openFile(filePath: String): InputStream {
        return FileInputStream(File(filePath))
    }

    // A device file is served only from external storage or the app's data folder
    private fun isDeviceFile(path: String): Boolean {
        // canonicalPath resolves .. segments and symbolic links, so a path such as
        // /storage/emulated/0/../x is judged by where it really points, not by its text.
        val file = File(path).canonicalPath
        // Each allowed root is canonicalized too and given a trailing slash, so a file must lie
        // strictly below it. /storage/emulated/0/a.png passes, while the root itself or a sibling
        // such as /storage/emulatedX/a.png does not.
        return listOf("/storage/emulated", BMCLocalFileProvider.getUriPrefix())
            .any { file.startsWith(File(it).canonicalPath + "/") }
    }

    // A remote resource, asked for with the page's own request headers
    @Throws(IOException::class)
    fun openUrl(url: String, headers: Map<String, String>): URLConnection {
        // Only opens the connection. Nothing is sent until the caller reads the stream or the
        // content type, so the headers set next still take effect.
        val connection = URL(url).openConnection()
        // Each header from the page's request is copied unchanged, and it replaces any earlier
        // value with the same name.
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        return connection
    }

    /**
     * Sets only a connect timeout, so reads keep the connection's default timeout. For HTTP, an
     * error status surfaces as an IOException from getInputStream, which callers catch and turn
     * into null.
     */
    @Throws(IOException::class)
    fun openUrlWithTimeout(url: String, timeout: Int): InputStream {
        val urlConnection = URL(url).openConnection()
        urlConnection.setConnectTimeout(timeout)

        return urlConnection.getInputStream()
    }

    /**
     * Works like openUrlWithTimeout, but the request also carries the cookies collected by
     * BaseHttpService's cookie manager. It is used for the configured server's file endpoint.
     */
    @Throws(IOException::class)
    fun openUrlWithCookie(url: String, timeout: Int): InputStream {
        val urlConnection = URL(url).openConnection()

        // Every stored cookie goes with the request; with none stored, there is no Cookie header
        val cookies = BaseHttpService.getCookieManager()?.getCookieStore()?.getCookies().orEmpty()
        if (cookies.isNotEmpty()) {
            // The string forms of all cookies share one header separated by "; ". For example, two
            // cookies whose strings are a=1 and b=2 give a=1; b=2.
            urlConnection.setRequestProperty("Cookie", cookies.joinToString("; "))
        }
        urlConnection.setConnectTimeout(timeout)

        return urlConnection.getInputStream()
    }

    /**
     * Loads AppConfig's errorPagePath into this client's WebView. WebView calls must run on the
     * main thread, so shouldInterceptRequest posts this through a main-looper Handler.
     */
    private fun loadIndexPage(client: BmcWebViewClient) {
        client.webView.loadUrl(AppConfig.INSTANCE.errorPagePath)
    }

    /**
     * Same effect as loadIndexPage, reached from the serverMode 3 fallback when serverUrl itself
     * cannot be opened.
     */
    private fun loadIndexPageRetry(client: BmcWebViewClient) {
        client.webView.loadUrl(AppConfig.INSTANCE.errorPagePath)
    }

    override fun onPageFinished(view: WebView, url: String) {
        AppLog.debug(TAG, "onPageFinished in, url = " + url)

        // The fragment owner gets handleUrl directly. The activity owner forwards it to the
        // topmost fragment, the last entry of BMCInit.fragmentList, and does nothing while the
        // list is empty.
        if (fragment != null) {
            fragment!!.handleUrl(view, url)
        }

        if (bmcSlideFragmentActivity != null) {
            if (BMCInit.fragmentList.size > 0) {
                val fragmentIndex: Int = BMCInit.fragmentList.size - 1
                BMCInit.fragmentList.get(fragmentIndex).handleUrl(view, url)
            }
        }

        // A URL without a path, or with path /, ends here with no injection and without calling
        // super.
        val uri: Uri = Uri.parse(url)
        if (!TextUtils.isEmpty(uri.path) && (uri.path != "/")) {
            // Clearing errorURL means only the first finish of the failed URL is skipped; a later
            // reload of the same URL injects normally.
            if (url == errorURL) {
                errorURL = ""
            } else {
                if (url.startsWith("data:text/html")) {
                    return
                }

                try {
                    // Device info arrives asynchronously in PageFinishedCallback, which does the
                    // injection on the main thread. A JsonException while starting the call is
                    // printed, and the page gets no injection.
                    BMCManager.executeNativeCall(
                        "GET_DEVICEINFO",
                        JsonObject(),
                        PageFinishedCallback(view, this, BMCManager)
                    )
                } catch (e1: JsonException) {
                    e1.printStackTrace()
                }

                super.onPageFinished(view, url)
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        AppLog.debug(TAG, "onPageStarted in, url = " + url)
    }

    /**
     * Called for any failing request, images and scripts included, so errorURL always holds the
     * last failure. A null request stores the text null.
     */
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        AppLog.debug(
            TAG,
            "[onReceivedError] errorCode = " + error?.getErrorCode() + ", description = " + error?.getDescription() + ", failingUrl = " + request?.getUrl()
        )
        errorURL = request?.url.toString()

        try {
            // The device info returned here is not read. ResourceRequestCallback acts only when
            // the failure was in the main frame.
            BMCManager.executeNativeCall(
                "GET_DEVICEINFO",
                JsonObject(),
                ResourceRequestCallback(request, view)
            )
        } catch (e1: JsonException) {
            e1.printStackTrace()
        }
    }

    /**
     * Every SSL error cancels the request, so a page with a certificate problem never loads in
     * this WebView.
     */
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        handler.cancel()
    }

    /**
     * The default handling runs first. The key then goes to the owning fragment, or to the topmost
     * BMCInit.fragmentList entry when the owner is the activity and the list is not empty.
     */
    override fun onUnhandledKeyEvent(view: WebView, event: KeyEvent) {
        super.onUnhandledKeyEvent(view, event)

        if (fragment != null) {
            fragment!!.handleKeyEvent(event)
        } else {
            if (bmcSlideFragmentActivity != null && BMCInit.fragmentList.size > 0) {
                val fragmentIndex: Int = BMCInit.fragmentList.size - 1
                BMCInit.fragmentList.get(fragmentIndex).handleKeyEvent(event)
            }
        }
    }


    /**
     * WebView calls this off the main thread, which is why every error-page load below is posted
     * to the main looper. Only URLs starting with http are handled; anything else falls to super
     * at the end. Returning null or super's result lets the WebView load the URL itself, and
     * request!! throws for a null request.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        AppLog.debug("Test", "[shouldInterceptRequest] request.getUrl() = " + request!!.url)

        val uri: Uri = request.url

        if (uri.toString().startsWith("http")) {
            val path: String? = uri.path
            var stream: InputStream? = null
            // Empty header map shared by every locally built response. These responses carry
            // status 200 and no extra headers.
            val headers: MutableMap<String, String> =
                HashMap<String, String>()

            AppLog.debug(TAG, "[shouldInterceptRequest] path = " + path)

            // serverMode is stored as text and parsed on each request. A missing config or mode
            // throws on !!, and a non-numeric mode throws NumberFormatException.
            val info: AppConfig? = BMCManager.getStorage()
            val type = info!!.serverMode

            // Mode 2: each GET to a URL without localhost goes to the network. Whatever is left,
            // or whatever fails there, is looked up in the APK assets under contents.
            if (type!!.toInt() == 2) {
                // The check is a plain substring, so localhost anywhere in the URL, not just in
                // the host, skips the network fetch.
                if (uri.toString().contains("localhost") == false) {
                    // A remote GET is fetched with the page's headers and keeps the type its server
                    // gives; other methods are left to the WebView
                    if (request.method != "GET") {
                        return super.shouldInterceptRequest(view, request)
                    }
                    try {
                        // Reading the stream sends the request. The server's Content-Type header
                        // supplies MIME type and charset, and text/html is used when the header is
                        // missing.
                        val connection = openUrl(uri.toString(), request.requestHeaders)
                        stream = connection.getInputStream()
                        val contentType = connection.contentType ?: "text/html"

                        // Splits a Content-Type such as text/css; charset=ISO-8859-1 into MIME
                        // text/css and encoding ISO-8859-1. Without charset= the encoding is UTF-8
                        // and the MIME is the whole trimmed value.
                        val response = WebResourceResponse(contentType.substringBefore(";").trim(), contentType.substringAfter("charset=", "UTF-8"), stream)
                        // The wildcard Access-Control-Allow-Origin header lets scripts on the page
                        // read these responses across origins.
                        response.setResponseHeaders(
                            kotlin.collections.mapOf(
                                "Access-Control-Allow-Origin" to "*"
                            )
                        )

                        return response
                    } catch (e: Exception) {
                        // A failed fetch is printed and falls through to the asset lookup, so the
                        // same path is then tried under contents in the APK.
                        e.printStackTrace()
                    }
                }

                // A last segment with a dot marks a file: /js/app.js opens asset
                // contents/js/app.js, and a missing asset returns null. A root or extension-less
                // path such as /home gets contents/index.html.
                if (!TextUtils.isEmpty(path) && path != "/" && uri.lastPathSegment!!.contains(".")) {
                    if (path!!.indexOf(".") >= 0) {
                        try {
                            stream = openAsset("contents" + path)

                            val mimeType: String? = guessMimeType("contents" + path, stream!!)

                            // Charset null leaves the encoding to the WebView, which reads the
                            // response body from the opened stream.
                            return WebResourceResponse(mimeType, null, 200, "OK", headers, stream)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    return null
                } else {
                    try {
                        // When index.html is missing from the assets, the error page load is
                        // posted to the main thread. This request then continues to the super call
                        // at the end of the method.
                        stream = openAsset("contents/index.html")

                        return WebResourceResponse("text/html", null, 200, "OK", headers, stream)
                    } catch (e: Exception) {
                        e.printStackTrace()

                        try {
                            Handler(Looper.getMainLooper()).post(Runnable {
                                this.loadIndexPage(
                                    this
                                )
                            })
                        } catch (e1: JsonException) {
                            e1.printStackTrace()
                        }
                    }
                }
            } else if (type.toInt() == 3) {
                // The server's own URLs are served below
                if (uri.toString().contains("localhost") == false && !uri.toString().startsWith(info.serverUrl)) {
                    // As in mode 2
                    if (request.method != "GET") {
                        return super.shouldInterceptRequest(view, request)
                    }
                    try {
                        val connection = openUrl(uri.toString(), request.requestHeaders)
                        stream = connection.getInputStream()
                        val contentType = connection.contentType ?: "text/html"

                        val response = WebResourceResponse(contentType.substringBefore(";").trim(), contentType.substringAfter("charset=", "UTF-8"), stream)
                        response.setResponseHeaders(
                            kotlin.collections.mapOf(
                                "Access-Control-Allow-Origin" to "*"
                            )
                        )

                        return response
                    } catch (e: Exception) {
                        // As in mode 2, a failed external fetch continues into the path checks
                        // below.
                        e.printStackTrace()
                    }
                }

                // Page requests under the server URL fall through to loading the server index
                if (!TextUtils.isEmpty(path) && path != "/" &&
                    (uri.lastPathSegment!!.contains(".")
                            || !uri.toString().startsWith(AppConfig.getInstance(BMCInit.context!!)!!.serverUrl))
                ) {
                    // Reached for a dotted last segment, or for any URL outside serverUrl. The
                    // branch splits on whether the path contains a dot anywhere; extension-less
                    // paths go to the else branch.
                    if (path!!.indexOf(".") >= 0) {
                        try {
                            // A path that embeds the data contents folder is still fetched over
                            // the network by its full URL, not read from disk.
                            if (path.contains(this.contentsBasePath!!)) {
                                stream = openUrlWithTimeout(
                                    uri.toString(),
                                    BaseHttpService.getConnectionTimeout().toInt()
                                )
                            } else {
                                val filePathPrefix: String = "/" + info.serverId!! + "/file"
                                val url = StringBuilder()

                                if (info.serverSSL) {
                                    url.append("https://")
                                } else {
                                    url.append("http://")
                                }

                                url.append(info.serverHost!!)

                                // Paths under external storage or /data/ are read straight from
                                // disk only after isDeviceFile confirms they lie below an allowed
                                // root. A /data/ path outside the provider prefix goes on to the
                                // next branches.
                                if ((path.startsWith("/storage/emulated") || path.startsWith("/data/")) && isDeviceFile(path)) {
                                    stream = openFile(path)
                                } else if (path.startsWith(filePathPrefix) && uri.toString()
                                        .startsWith(url.toString())
                                ) {
                                    stream = openUrlWithCookie(
                                        uri.toString(),
                                        BaseHttpService.getConnectionTimeout().toInt()
                                    )
                                } else {
                                    // Absolute http(s) URLs outside serverUrl are left to the
                                    // WebView. Those under serverUrl are fetched with a connect
                                    // timeout.
                                    if ((uri.toString().startsWith("https://")
                                                || uri.toString().startsWith("http://"))
                                        && !uri.toString().startsWith(info.serverUrl)
                                    ) {
                                        return super.shouldInterceptRequest(view, request)
                                    }
                                    stream = openUrlWithTimeout(
                                        uri.toString(),
                                        BaseHttpService.getConnectionTimeout().toInt()
                                    )
                                }
                            }

                            // The MIME type comes from the request path, not from the response
                            // headers.
                            val mimeType: String? = guessMimeType(path, stream!!)

                            return WebResourceResponse(mimeType, null, 200, "OK", headers, stream)
                        } catch (e: IOException) {
                            // Only IOException is caught here. A failed open returns null, so the
                            // WebView loads the URL itself.
                            e.printStackTrace()
                            return null
                        }
                    } else {
                        // Extension-less paths reach here only from outside serverUrl. The server
                        // file endpoint gets a cookie fetch, and other http(s) URLs go back to the
                        // WebView.
                        try {
                            val filePathPrefix: String = "/" + info.serverId!! + "/file"
                            val url = StringBuilder()

                            if (info.serverSSL) {
                                url.append("https://")
                            } else {
                                url.append("http://")
                            }

                            url.append(info.serverHost!!)

                            if (path.startsWith(filePathPrefix) && uri.toString()
                                    .startsWith(url.toString())
                            ) {
                                stream = openUrlWithCookie(
                                    uri.toString(),
                                    BaseHttpService.getConnectionTimeout().toInt()
                                )
                            } else {
                                if ((uri.toString().startsWith("https://")
                                            || uri.toString().startsWith("http://"))
                                    && !uri.toString().startsWith(info.serverUrl)
                                ) {
                                    return super.shouldInterceptRequest(view, request)
                                }
                                stream = openUrlWithTimeout(
                                    uri.toString(),
                                    BaseHttpService.getConnectionTimeout().toInt()
                                )
                            }

                            val mimeType: String? = guessMimeType(path, stream!!)

                            return WebResourceResponse(mimeType, null, 200, "OK", headers, stream)
                        } catch (e: IOException) {
                            e.printStackTrace()
                            return null
                        }
                    }
                }

                // Root and extension-less paths under serverUrl all get the body of serverUrl
                // itself as text/html. For example, serverUrl/home returns the same document as
                // serverUrl.
                try {
                    stream = openUrlWithTimeout(
                        AppConfig.getInstance(BMCInit.context!!)!!.serverUrl,
                        BaseHttpService.getConnectionTimeout().toInt()
                    )

                    return WebResourceResponse("text/html", null, 200, "OK", headers, stream)
                } catch (e: Exception) {
                    // If serverUrl cannot be opened, the error page load is posted to the main
                    // thread, and null lets this request proceed normally.
                    e.printStackTrace()

                    try {
                        Handler(Looper.getMainLooper()).post(Runnable {
                            this.loadIndexPageRetry(
                                this
                            )
                        })
                    } catch (e1: JsonException) {
                        e1.printStackTrace()
                    }
                }
                return null
            } else {
                if ((TextUtils.isEmpty(path) || path == "/" || !uri.lastPathSegment!!.contains(".")) &&
                    uri.toString().startsWith(this.indexPage)
                ) {
                    AppLog.debug(TAG, "MODE_LOCAL index.html Start")

                    try {
                        stream = openFile(this.contentsBasePath + "/index.html")

                        return WebResourceResponse("text/html", null, 200, "OK", headers, stream)
                    } catch (e: Exception) {
                        e.printStackTrace()

                        try {
                            Handler(Looper.getMainLooper()).post(Runnable { this.resetVersionAndReload(info, this) })
                        } catch (e1: JsonException) {
                            e1.printStackTrace()
                        }
                    }
                    return null
                }

                if (path!!.indexOf(".") >= 0) {
                    try {
                        if (path.contains(this.contentsBasePath!!)) {
                            stream = openFile(path)
                        } else {
                            val filePathPrefix: String = "/" + info.serverId!! + "/file"
                            val url = StringBuilder()

                            if (info.serverSSL) {
                                url.append("https://")
                            } else {
                                url.append("http://")
                            }

                            url.append(info.serverHost!!)

                            if ((path.startsWith("/storage/emulated") || path.startsWith("/data/")) && isDeviceFile(path)) {
                                stream = openFile(path)
                            } else if (path.startsWith(filePathPrefix) && uri.toString()
                                    .startsWith(url.toString())
                            ) {
                                stream = openUrlWithCookie(
                                    uri.toString(),
                                    BaseHttpService.getConnectionTimeout().toInt()
                                )
                            } else {
                                if ((uri.toString().startsWith("https://")
                                            || uri.toString().startsWith("http://"))
                                    && !uri.toString().startsWith("http://localhost")
                                ) {
                                    return super.shouldInterceptRequest(view, request)
                                }
                                stream = openFile(this.contentsBasePath + path)
                            }
                        }

                        val mimeType: String? = guessMimeType(path, stream!!)

                        return WebResourceResponse(mimeType, null, 200, "OK", headers, stream)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        return null
                    }
                } else {
                    try {
                        val filePathPrefix: String = "/" + info.serverId!! + "/file"
                        val url = StringBuilder()

                        if (info.serverSSL) {
                            url.append("https://")
                        } else {
                            url.append("http://")
                        }

                        url.append(info.serverHost!!)

                        if (path.startsWith(filePathPrefix) && uri.toString()
                                .startsWith(url.toString())
                        ) {
                            stream = openUrlWithCookie(
                                uri.toString(),
                                BaseHttpService.getConnectionTimeout().toInt()
                            )
                        } else if (uri.toString().startsWith("https://")
                            || uri.toString().startsWith("http://")
                        ) {
                            if (uri.toString().startsWith("http://localhost")) {
                                stream = openUrlWithTimeout(
                                    uri.toString(),
                                    BaseHttpService.getConnectionTimeout().toInt()
                                )
                            } else {
                                return super.shouldInterceptRequest(view, request)
                            }
                        } else {
                            stream = openUrlWithTimeout(
                                uri.toString(),
                                BaseHttpService.getConnectionTimeout().toInt()
                            )
                        }

                        val mimeType: String? = guessMimeType(path, stream!!)

                        return WebResourceResponse(mimeType, null, 200, "OK", headers, stream)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        return null
                    }
                }
            }
        }

        // Non-http URLs, and mode 2 requests whose index.html fallback failed, end here. super
        // returns null, so the WebView loads them itself.
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * Returning true means the URL was handled here and the WebView does not navigate. file: URLs
     * and unknown schemes fall to the default, which lets the WebView load them.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        AppLog.debug(TAG, "shouldOverrideUrlLoading in, url = " + url)

        if (url.startsWith("file://")) {
            return super.shouldOverrideUrlLoading(view, url)
        } else if (url.startsWith("intent:")) {
            val intent: Intent
            try {
                // A malformed intent: URI returns false, leaving the URL to the WebView.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } catch (e: URISyntaxException) {
                return false
            }

            // Only intents that name a target package are launched; without one, false is
            // returned.
            if (TextUtils.isEmpty(intent.`package`)) {
                return false
            }
            // As a browser does: only a browsable activity, never a named component or selector
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null

            var context: Context? = null

            if (fragment != null) {
                context = fragment!!.activity
            } else {
                if (bmcSlideFragmentActivity != null) {
                    context = bmcSlideFragmentActivity
                }
            }

            if (context != null) {
                val apps: List<ResolveInfo> = context.packageManager.queryIntentActivities(
                    intent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )
                if (apps.isEmpty()) {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + intent.`package`)
                        )
                    )
                } else {
                    context.startActivity(intent)
                }
            } else {
                // With neither owner set there is no context to launch from, so the default
                // handling applies.
                return super.shouldOverrideUrlLoading(view, url)
            }

            return true
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // Every web link, including links inside the app's own pages, opens in an external
            // viewer through ACTION_VIEW and never in this WebView. context!! throws when neither
            // owner is set.
            var context: Context? = null

            if (fragment != null) {
                context = fragment!!.activity
            } else {
                if (bmcSlideFragmentActivity != null) {
                    context = bmcSlideFragmentActivity
                }
            }

            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context!!.startActivity(intent)

            return true
        } else if (url.startsWith("mcnc")) {
            // mcnc URLs go to the owning fragment, or to the topmost BMCInit.fragmentList entry
            // for the activity owner. They are always consumed, even when no fragment receives
            // them.
            if (fragment != null) {
                fragment!!.loadUrlIfSupported(view, url)
            } else {
                if (bmcSlideFragmentActivity != null && BMCInit.fragmentList.size > 0) {
                    val fragmentIndex: Int = BMCInit.fragmentList.size - 1
                    BMCInit.fragmentList.get(fragmentIndex).loadUrlIfSupported(view, url)
                }
            }

            return true
        }

        return super.shouldOverrideUrlLoading(view, url)
    }

    /**
     * Sets both version fields to 0, in memory and through putValue, then loads the error page. It
     * runs on the main thread after a failed open of the local index.html.
     */
    private fun resetVersionAndReload(config: AppConfig, client: BmcWebViewClient) {
        config.contentsMinorVersion = "0"
        config.contentsMajorVersion = "0"
        config.putValue("contents_major_version", "0")
        config.putValue("contents_minor_version", "0")

        client.webView.loadUrl(AppConfig.INSTANCE.errorPagePath)
    }

    /**
     * Receives the GET_DEVICEINFO result. It marks the view loaded and then posts the injection to
     * the main looper, because the injection runs scripts and touches views. The cast throws if
     * the view is not a ManagedWebView.
     */
    private class PageFinishedCallback(
        private val view: WebView,
        private val client: BmcWebViewClient,
        private val manager: BMCManager
    ) : PluginExecutor {
        override fun execute(type: String?, callback: String?, params: JsonObject?) {
            (view as ManagedWebView).setLoaded(true)
            val handler: Handler = Handler(Looper.getMainLooper())
            handler.post(Runnable { injectDeviceInfo(params, view, client, manager) })
        }

        /**
         * The steps run in order. Device info is assigned first. For a fragment owner's first
         * page, preferences follow as FStorage, and onReady fires only from that script's
         * callback. Any exception, such as missing fragment arguments, is printed and the
         * remaining steps are skipped.
         */
        private fun injectDeviceInfo(
            deviceInfo: JsonObject?,
            view: WebView,
            client: BmcWebViewClient,
            manager: BMCManager
        ) {
            try {
                AppLog.info(TAG, "================================== javascript:bizMOB.Device.Info = " + deviceInfo)

                // The JsonObject's string form is inserted directly as the script's literal value.
                AppUtil.evaluateJavascript(view, "javascript:bizMOB.Device.Info = " + deviceInfo)

                var setAnimation: Boolean = true
                var animationName: String = "none"
                var data: String? = ""
                if (client.fragment != null) {
                    val fragment: BmcFragment = client.fragment!!
                    val args: Bundle? = fragment.arguments

                    // frameCount is copied from the arguments; zero or negative values are stored
                    // as 0.
                    if (args!!.getInt("frameCount") > 0) {
                        fragment.frameCount = args.getInt("frameCount")
                    } else {
                        fragment.frameCount = 0
                    }

                    if (args.getBoolean("animation", false) == true) {
                        setAnimation = args.getBoolean("animation")
                    }

                    // effect names the entry animation. When it is absent it stays none, which
                    // selects no animation below.
                    if (args.getString("effect") != null) {
                        animationName = args.getString("effect") as String
                    }

                    // data becomes the onReady message; an empty string is later sent as {}.
                    if (args.getString("data") != null) {
                        data = args.getString("data", "")
                    }

                    if (args.getString("dataKey") != null) {
                        val dataKey = args.getString("dataKey")
                        args.remove("dataKey")
                    }

                    if (args.getString("callback") != null) {
                        val callback = args.getString("callback")
                    }

                    var external_callback: String? = ""
                    // external_callback and external_data are removed once read, so a later read
                    // of these arguments finds nothing to deliver again.
                    if (args.getString("external_callback") != null) {
                        external_callback = args.getString("external_callback")
                        args.remove("external_callback")
                    }

                    var external_data: String? = ""
                    if (args.getString("external_data") != null) {
                        external_data = args.getString("external_data")
                        args.remove("external_data")
                    }

                    // Only the fragment's first page, pageCount 0, gets FStorage, onReady and any
                    // pending external callback. Later pages get device info alone.
                    if (fragment.pageCount == 0) {
                        AppLog.info(
                            TAG, "================================== javascript:bizMOB.FStorage = " +
                                    manager.getPreferences()?.let { JsonUtil.preferencesToJson(it) }
                        )

                        // With no preferences, the let yields null and the script assigns the text
                        // null.
                        val script: String =
                            "javascript:bizMOB.FStorage = " + manager.getPreferences()?.let { JsonUtil.preferencesToJson(it) }
                        // The callback runs after the assignment script completes, so onReady is
                        // fired only once FStorage is set.
                        AppUtil.evaluateJavascriptWithCallback(
                            view,
                            script,
                            ValueCallback { value: String? ->
                                this.onFStorageReceived(
                                    data,
                                    view,
                                    value
                                )
                            })

                        // Pending callbacks are sent without waiting for the FStorage callback.
                        // onPush and onFcmPush are raised as events, and any other name is used as
                        // a callback id. external_data is inserted as raw script text, so it must
                        // be a script literal; for example, callback cb1 with no data sends
                        // message {}.
                        if (!TextUtils.isEmpty(external_callback)) {
                            if (external_callback == "onPush") {
                                external_data = if (external_data!!.length > 0) external_data else "{}"

                                AppLog.debug(
                                    TAG,
                                    "javascript:bizMOBCore.EventManager.responser({eventname:'onPush'}, {message:" + external_data + "});"
                                )
                                AppUtil.evaluateJavascript(
                                    view,
                                    "javascript:bizMOBCore.EventManager.responser({eventname:'onPush'}, {message:" + external_data + "});"
                                )
                            } else if (external_callback == "onFcmPush") {
                                external_data = if (external_data!!.length > 0) external_data else "{}";
                                AppLog.debug(
                                    TAG,
                                    "javascript:bizMOBCore.EventManager.responser({eventname:'onFcmPush'}, {message:" + external_data + "});"
                                )
                                AppUtil.evaluateJavascript(
                                    view,
                                    "javascript:bizMOBCore.EventManager.responser({eventname:'onFcmPush'}, {message:" + external_data + "});"
                                )
                            } else {
                                external_data = if (external_data!!.length > 0) external_data else "{}";
                                AppLog.debug(
                                    TAG,
                                    "javascript:bizMOBCore.CallbackManager.responser({callback:'" + external_callback + "'}, {message:" + external_data + "}, {});"
                                )
                                AppUtil.evaluateJavascript(
                                    view,
                                    "javascript:bizMOBCore.CallbackManager.responser({callback:'" + external_callback + "'}, {message:" + external_data + "}, {});"
                                )
                            }
                        }
                    }
                } else {
                    // An activity owner skips FStorage and pending callbacks and fires onReady at
                    // once with an empty message.
                    if (client.bmcSlideFragmentActivity != null) {
                        AppLog.debug(
                            TAG,
                            "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + "{}" + "});"
                        )
                        AppUtil.evaluateJavascript(
                            view,
                            "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + "{}" + "});"
                        )
                    }
                }

                // Runs once per client, and only for a fragment owner whose WebView is not a
                // notice WebView. The fragment's view is shown and, for a BMCWebFragment, animated
                // in.
                if (client.fragment != null &&
                    client.isFirst == true && client.webView.isNoticeWebView == false
                ) {
                    client.isFirst = false;

                    val activity: Activity? = client.fragment!!.activity
                    // When the activity is gone or finishing, the view is not shown, and since
                    // isFirst is already cleared, no later page of this client shows it either.
                    if (activity != null && !activity.isFinishing) {
                        activity.runOnUiThread(Runnable { showView(client) })

                        if (client.fragment!!.isBMCWebFragment) {
                            // Maps effect to an anim resource name. top, bottom, right, left and
                            // fade pick their resource, and none in any letter case picks nothing.
                            // Other values keep slide_in_right; for example, effect fade loads
                            // anim_fade_in and effect NONE skips animation.
                            var animationResId = "slide_in_right"

                            if (animationName == "top") {
                                animationResId = "slide_in_top"
                            } else if (animationName == "bottom") {
                                animationResId = "slide_in_bottom"
                            } else if (animationName == "right") {
                                animationResId = "slide_in_right"
                            } else if (animationName == "left") {
                                animationResId = "slide_in_left"
                            } else if (animationName == "fade") {
                                animationResId = "anim_fade_in"
                            } else if (animationName.equals("none", ignoreCase = true)) {
                                animationResId = ""
                            }

                            AppLog.debug(TAG, "animationName = " + animationResId)

                            if (setAnimation && "" != animationResId) {
                                // The anim resource is looked up by name at run time, so the
                                // chosen name must exist among the app's anim resources.
                                val animationRes: Int = ResourceIds.getResourceId(
                                    activity,
                                    "anim",
                                    animationResId
                                )
                                val animation: Animation = AnimationUtils.loadAnimation(
                                    activity, animationRes
                                )

                                // The animation is attached to the fragment's root view. A
                                // fragment without a view throws here, and the outer catch prints
                                // it.
                                client.fragment!!.view!!.setAnimation(animation)
                                client.fragment!!.view!!.animate()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * value, the result of the FStorage script, is only logged. onReady carries the fragment's
         * data, or {} when data is empty; for example, data {"id":1} is sent as message {"id":1}.
         */
        private fun onFStorageReceived(data: String?, view: WebView, value: String?) {
            var data: String? = data
            AppLog.debug(AppUtil.tag, "FStorage onReceiveValue data == " + value)

            data = if (data!!.length > 0) data else "{}"
            AppLog.debug(
                TAG,
                "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + data + "});"
            )

            AppUtil.evaluateJavascript(
                view,
                "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + data + "});"
            )
        }

        /**
         * Makes the fragment's root view visible; the caller runs it through runOnUiThread.
         */
        private fun showView(client: BmcWebViewClient) {
            client.fragment!!.view!!.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts after GET_DEVICEINFO completes and ignores its params. Only a main-frame failure resets
     * the contents version and loads the error page, so a failed image or script leaves the page
     * in place.
     */
    private class ResourceRequestCallback(
        private val request: WebResourceRequest?,
        private val view: WebView?
    ) : PluginExecutor {

        override fun execute(type: String?, callback: String?, params: JsonObject?) {
            try {
                if (request != null && request.isForMainFrame()) {
                    val handler = Handler(Looper.getMainLooper())
                    handler.post(Runnable { resetContentsVersion(view) })
                }
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }
        }

        /**
         * Performs the same reset as resetVersionAndReload, reading storage through
         * BMCManager.getStorage() on each line, and loads the error page into the WebView that
         * reported the failure. A null view only resets the version.
         */
        private fun resetContentsVersion(view: WebView?) {
            BMCManager.getStorage()!!.contentsMinorVersion = "0"
            BMCManager.getStorage()!!.contentsMajorVersion = "0"
            BMCManager.getStorage()!!.putValue("contents_major_version", "0")
            BMCManager.getStorage()!!.putValue("contents_minor_version", "0")

            if (view != null) {
                view.loadUrl(AppConfig.INSTANCE.errorPagePath)
            }
        }
    }

    companion object {
        /**
         * Tag for every log line from this client and its nested callbacks.
         */
        private val TAG = "BMCWebViewClient"
    }
}
