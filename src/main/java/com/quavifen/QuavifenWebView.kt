/*
 * Hosts a waiting-room screen: an Activity that reads keys, a status and a validation response
 * from its launching intent, then downloads the page named in the response, injects a local script
 * into it and shows it in a WebView. dispatchStatus picks the page and, once that page finishes
 * loading, attaches a JavaScript bridge named Android and starts controller work such as
 * countdowns or key renewal. The controller then pushes timers, metrics and live messages back
 * through the public update methods, which call the page's JavaScript functions. Closing, errors
 * and destruction all cancel the controller's non-refresh jobs and end the Activity, reporting a
 * completion or timeout code where a controller exists.
 */
package com.quavifen

import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import app.keys.ActionCode
import app.keys.LogLevel
import app.keys.StatusBarStyle
import com.nf4.enums.Status
import com.nf4.model.ValidateResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import databinding.NetfunnelWebViewBinding
import storage.LocalKeyStore
import util.IntentExtras
import util.NetfunnelLogger
import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import java.net.HttpURLConnection
import java.net.URL

internal class QuavifenWebView : Activity() {

    private lateinit var projectKey: String
    private lateinit var segmentKey: String
    private lateinit var webView: WebView
    private lateinit var binding: NetfunnelWebViewBinding
    // Page downloads run here and are cancelled when the wait room is destroyed.
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Read once at construction; onDestroy cancels controller jobs only when this flag is true.
     */
    private val useWebView: Boolean = QuavifenRepository.config.useQuavifenTemplate

    /**
     * Set only when the intent extras load; closeWaitRoom, bypassOnError and onDestroy check
     * isInitialized before using it.
     */
    private lateinit var controller: QuavifenController
    /**
     * Replaced by every dispatchStatus call, so closeWaitRoom reports a close code for the latest
     * status.
     */
    private lateinit var status: Status
    private lateinit var response: ValidateResponse
    /**
     * When this is null, onCreate leaves the status bar as it is.
     */
    private val statusBarStyle: StatusBarStyle? =
        StatusBarStyle.fromValue(QuavifenRepository.config.statusBarStyle)

    /**
     * Goes back in page history when possible, otherwise closes the waiting room and reports a
     * close code.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            closeWaitRoom()
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the window flags are set before any content is inflated.
        statusBarStyle?.let { applyStatusBarStyle(it) }
        super.onCreate(savedInstanceState)
        binding = NetfunnelWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        webView = binding.webView

        // 인텐트에서 projectKey, segmentKey 안전하게 불러오기
        try {
            // If any of these reads throws, the catch reports a bypass and returns, so no page is
            // loaded.
            projectKey = IntentExtras.getStringExtra(intent, "projectKey")
            segmentKey = IntentExtras.getStringExtra(intent, "segmentKey")
            // Created right after the keys, so a later failure on status or response can still be
            // reported through this controller.
            controller = IntentExtras.createController(projectKey, segmentKey)
            status = IntentExtras.getExtra(
                intent,
                "status",
                Status::class.java
            )
            response = IntentExtras.getExtra(
                intent,
                "response",
                ValidateResponse::class.java
            )
        } catch (e: Exception) {
            bypassOnError(e,"Exception while loading virtual room: Bypassed.")
            // Returning skips configureWebSettings and dispatchStatus, which would read status and
            // response even when they were never set.
            return
        }
        configureWebSettings()
        dispatchStatus(status, response)
    }

    /**
     * Used by every bridge's close button and by back navigation.
     */
    private fun closeWaitRoom() {
        if (::controller.isInitialized) {
            // Keys are reinstated in the repository before jobs are cancelled, the same order used
            // in bypassOnError and onDestroy.
            QuavifenRepository.setKeys(projectKey, segmentKey)
            controller.cancelNonRefreshJobs()
            // Maps the last dispatched status to a close code; WAIT and any other status report
            // CANCELED_WAIT.
            val actionCode = when (status) {
                Status.BLOCK -> ActionCode.CLOSED_BLOCK
                Status.MACRO -> ActionCode.CLOSED_MACRO_BLOCK
                Status.PRE_WAIT -> ActionCode.CLOSED_PRE_WAIT
                Status.POST_WAIT -> ActionCode.CLOSED_POST_WAIT
                else -> ActionCode.CANCELED_WAIT
            }
            // Stored keys for this project and segment are removed before the callback fires.
            LocalKeyStore.removeKeys(this, projectKey, segmentKey)
            controller.callback.onComplete(actionCode.code, actionCode.message)
        }
        // Runs even without a controller, so a room that failed to load still closes.
        finish()
    }

    /**
     * Public, so code holding this Activity can move it to another status; each call reloads a
     * page and attaches a new bridge.
     */
    fun dispatchStatus(status: Status, response: ValidateResponse) {
        this.status = status
        when (status) {
            // The lambda runs on the main thread right after loadDataWithBaseURL is called; each
            // show method only registers work for when the page finishes.
            Status.BLOCK -> loadHtmlPage(response.vwrHtml) { showBlockPage() }
            Status.WAIT -> loadHtmlPage(response.vwrHtml) {
                showWaitPage(response)
                // Key renewal starts once the wait page load has been started, not when the page
                // finishes.
                controller.startRenewKey(this)
            }
            Status.PRE_WAIT -> loadHtmlPage(response.vwrHtml) { showPreWaitPage(response) }
            Status.POST_WAIT -> loadHtmlPage(response.vwrHtml) { showPostWaitPage(response) }
            // MACRO ignores the response's page and loads the configured error URL instead.
            Status.MACRO -> loadHtmlPage(QuavifenRepository.config.errorUrl) { showMacroPage() }
            else -> return
        }
    }

    private fun configureWebSettings() {
        with(webView.settings) {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            // Cached copies are used even when stale, and the network is used only when no cached
            // copy exists.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            setRenderPriority(WebSettings.RenderPriority.HIGH)
        }
    }

    /**
     * Downloads htmlUrl on the IO scope, injects the content handler script and hands the result
     * to the WebView on the main thread; any failure other than cancellation bypasses the room.
     */
    private fun loadHtmlPage(htmlUrl: String?, onHtmlLoaded: () -> Unit) {
        scope.launch {
            try {
                // A null or empty URL is turned into an exception, so it takes the same bypass
                // path as a failed download.
                if (htmlUrl.isNullOrEmpty()) {
                    throw IllegalArgumentException("Missing required key in webView: htmlUrl")
                }
                NetfunnelLogger.log("Access WebView at following URL. $htmlUrl", LogLevel.DEBUG)
                // Downloads the page and injects the local content handler script before </head>
                val modifiedHtml = (URL(htmlUrl).openConnection() as HttpURLConnection)
                    .apply {
                        useCaches = true
                        connect()
                    }
                    .getInputStream()
                    .bufferedReader()
                    .use { it.readText() }
                    .replace(
                        "</head>",
                        "<script src=\"file:///android_asset/vwrContentHandler.js\"></script></head>"
                    )

                withContext(Dispatchers.Main) {
                    // The page gets the asset folder as its base URL, the same location the
                    // injected script is loaded from.
                    webView.loadDataWithBaseURL(
                        "file:///android_asset/",
                        modifiedHtml,
                        "text/html",
                        "UTF-8",
                        null
                    )
                    // Called as soon as loading starts, before the page has finished.
                    onHtmlLoaded()
                }
            } catch (e: Exception) {
                // Cancellation from scope.cancel in onDestroy is rethrown, so a destroyed room is
                // not reported as a bypass.
                if (e is CancellationException) throw e
                bypassOnError(e,"Exception while loading URL to HTML: Bypassed.")
            }
        }
    }

    private fun showPreWaitPage(response: ValidateResponse) {
        // The countdown starts only once the page finishes loading, so timer updates reach a
        // loaded page.
        attachBridge(PreWaitBridge()) {
            controller.startPrePostCountdown(this, response, status)
        }
    }

    /**
     * Exposed to the page as Android; the cancelURL argument is ignored, and closing follows
     * closeWaitRoom.
     */
    inner class PreWaitBridge {
        @JavascriptInterface
        fun onCloseClicked(cancelURL: String) = closeWaitRoom()
    }

    private fun showWaitPage(info: ValidateResponse) {
        attachBridge(WaitBridge()) {
            // Sets the control type label before the first wait view update.
            webView.evaluateJavascript(
                "javascript:setVWRControlType('${controller.type.label}')", null
            )
            // The wait view update is deferred to page finish in the same way as the countdowns.
            controller.updateWaitView(this, info)
        }
    }

    inner class WaitBridge {
        @JavascriptInterface
        fun onCloseClicked(cancelURL: String) = closeWaitRoom()
    }

    private fun showPostWaitPage(response: ValidateResponse) {
        attachBridge(PostWaitBridge()) {
            controller.startPrePostCountdown(this, response, status)
        }
    }

    inner class PostWaitBridge {
        @JavascriptInterface
        fun onCloseClicked(cancelURL: String) = closeWaitRoom()
    }

    private fun showBlockPage() {
        // No work runs on page finish; the block page only needs the close bridge.
        attachBridge(BlockBridge())
    }


    inner class BlockBridge {
        @JavascriptInterface
        fun onCloseClicked(cancelURL: String) = closeWaitRoom()
    }

    private fun showMacroPage() {
        attachBridge(MacroBridge()) {
            // Tells the error page which error to show once it has loaded.
            webView.evaluateJavascript("javascript:setVWRErrorType('anomalyDetection')", null)
        }
    }

    /**
     * Unlike the other bridges, its close function takes no argument.
     */
    inner class MacroBridge {
        @JavascriptInterface
        fun onCloseClicked() = closeWaitRoom()
    }

    private fun updateLiveMessage(message: String?) {
        // Single quotes are backslash-escaped so the message stays inside the quoted JavaScript
        // string, e.g. it's becomes it\'s; null becomes an empty message.
        val safeMessage = message?.replace("'", "\\'") ?: ""
        webView.evaluateJavascript("javascript:setLiveMessage('$safeMessage')", null)
    }

    /**
     * Logs the exception message, or the class name when there is no message, then reports BYPASS
     * through onTimeout and finishes.
     */
    private fun bypassOnError(e: Exception, explanation: String) {
        NetfunnelLogger.log(
            "$explanation ${e.message ?: e::class.simpleName}",
            LogLevel.WARN
        )
        // Without a controller, because the extras failed before it was created, only finish runs.
        if (::controller.isInitialized) {
            QuavifenRepository.setKeys(projectKey, segmentKey)
            controller.cancelNonRefreshJobs()
            controller.callback.onTimeout(ActionCode.BYPASS.code, ActionCode.BYPASS.message)
        }
        finish()
    }

    override fun onDestroy() {
        // Cancelling first stops any pending download before the WebView is torn down.
        scope.cancel()
        // Controller jobs are cancelled here only when useWebView is set.
        if (useWebView && ::controller.isInitialized) {
            QuavifenRepository.setKeys(projectKey, segmentKey)
            controller.cancelNonRefreshJobs()
        }
        // The WebView is stopped, cleared, blanked and detached before destroy is called.
        webView.stopLoading()
        webView.clearCache(true)
        webView.clearHistory()
        webView.loadUrl("about:blank")
        webView.setWebChromeClient(null)
        webView.removeAllViews()
        webView.destroy()
        super.onDestroy()
    }

    private fun applyStatusBarStyle(statusBarStyle: StatusBarStyle) {
        // AUTO uses dark status bar icons only in light mode, BLACK always uses dark icons, and
        // other styles keep light icons; every case lays content out behind a transparent status
        // bar.
        val uiMode = resources.configuration.uiMode
        val flags = when (statusBarStyle) {
            StatusBarStyle.AUTO -> if (uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO) {
                @Suppress("DEPRECATION")
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            } else {
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
            StatusBarStyle.BLACK -> View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            else -> View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = flags
    }

    /**
     * Each call replaces the Android interface and the WebView client, so only the latest callback
     * runs when a page finishes.
     */
    private fun attachBridge(javascriptInterface: Any, onPageFinished: (WebView?) -> Unit = {}) {
        webView.addJavascriptInterface(javascriptInterface, "Android")
        webView.webViewClient = PageFinishedClient(onPageFinished)
    }

    /**
     * Each value goes straight into a quoted JavaScript argument; a null eventTime leaves the
     * page's event time unchanged.
     */
    fun updateTimers(
        days: String,
        hours: String,
        minutes: String,
        seconds: String,
        eventTime: String?,
        liveMessage: String?
    ) {
        updateCountdown(days, hours, minutes, seconds)
        updateEventTime(eventTime)
        updateLiveMessage(liveMessage)
    }

    private fun updateCountdown(days: String, hours: String, minutes: String, seconds: String) {
        webView.evaluateJavascript(
            "javascript:setCountdown('$days', '$hours', '$minutes', '$seconds')", null
        )
    }

    private fun updateEventTime(eventTime: String?) {
        eventTime?.let {
            webView.evaluateJavascript("javascript:setEventTime('$it')", null)
        }
    }

    /**
     * Updates only the live message, leaving timers and metrics as they are.
     */
    fun setLiveMessage(liveMessage: String?) {
        updateLiveMessage(liveMessage)
    }

    /**
     * Pushes wait metrics and the live message to the page in one call.
     */
    fun updateWaitMetrics(
        waitTime: String,
        progressRate: Int,
        aheadWait: Int,
        behindWait: Int,
        liveMessage: String?
    ) {
        pushMetrics(waitTime, progressRate, aheadWait, behindWait)
        updateLiveMessage(liveMessage)
    }

    /**
     * The wait time is passed as a quoted string and the three counts as bare numbers to
     * setVWRMetrics.
     */
    private fun pushMetrics(waitTime: String, progressRate: Int, aheadWait: Int, behindWait: Int) {
        webView.evaluateJavascript(
            "javascript:setVWRMetrics('$waitTime', $progressRate, $aheadWait, $behindWait)",
            null
        )
    }
}
