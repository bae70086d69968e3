/*
 * Shows an in-app browser: onCreateView inflates the layout, and onActivityCreated reads the
 * argument Bundle, builds a ManagedWebView with a PageClient and a CustomChromeClient, optionally
 * sets up a title bar, and loads the target page by GET or by a form-encoded POST. When a page
 * finishes, PageClient asks BMCManager for device info; on the main thread it then injects that
 * info, the stored preferences and the Bundle's data and callback values into the page as
 * JavaScript. Pages opened with window.open become child WebViews stacked over the page. childList
 * and popupCount track them, and goBackOrClose unwinds them before it acts on the main page.
 * Closing from the title buttons, from a matching close URL or from the back path goes through
 * closeInternalBrowser, and onResume and onHiddenChanged register this fragment and its WebView
 * with BMCManager again.
 */
package com.galvetia.bizmob.view.internal

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.StrictMode
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.fragment.BmcFragment
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.PluginExecutor
import com.galvetia.bizmob.core.util.AppUtil
import com.galvetia.bizmob.core.util.JsonUtil
import com.galvetia.bizmob.core.view.webview.ManagedWebView
import app.config.AppConfig
import json.*
import json.JsonException
import json.JsonObject2
import app.log.AppLog
import app.resource2.ResourceIds.getDrawableId
import app.resource2.ResourceIds.getLayoutId
import app.resource2.ResourceIds.getViewId as getViewID
import app.resource2.ImageHelper.loadDrawableFromConfig
import app.resource2.ImageHelper.resolvePath
import ui.ids.ResourceIds
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.ArrayList

/**
 * fWebView, backAction, orientation, frameCount and pageCount come from BmcFragment. This class
 * fills them in onActivityCreated and in the page client.
 */
class BrowserFragment : BmcFragment() {

    private val TAG: String = "CustomInternalBrowserFragment"

    private var mainView: LinearLayout? = null
    /**
     * The root view inflated in onCreateView. onActivityCreated, setupTitleBar and onCreateWindow
     * all dereference it with !!, so they must run after onCreateView.
     */
    private var wrapper: View? = null
    private var leftBtn: ImageView? = null
    private var rightBtn: ImageView? = null
    private var tvTitle: TextView? = null
    private var useCloseBtn: Boolean = false
    private var llTitleRight: LinearLayout? = null

    /**
     * Sent as the "callback" param of CLOSE_INTERNAL_BROWSER. It stays empty when the Bundle has
     * no closeCallback.
     */
    private var closeCallback: String = ""
    /**
     * When true, goBackOrClose steps back through the main page's history before it closes the
     * browser.
     */
    private var useHistoryBack: Boolean = false
    /**
     * Defaults to true. While it is set, onActivityCreated removes session cookies and then
     * flushes the cookie store.
     */
    private var removeCookie: Boolean = true

    /**
     * Set to the BMCManager object in onActivityCreated, onResume and onHiddenChanged.
     * closeInternalBrowser and setupTitleBar use it with !!, so they rely on one of those having
     * run first.
     */
    private var manager: BMCManager? = null
    private var isFirst: Boolean = false

    /**
     * onActivityResult delivers a result through it once for FILECHOOSER_RESULTCODE and then
     * clears it.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null

    /**
     * Equals the size of childList, because onCreateWindow and onCloseWindow change both together.
     * goBackOrClose uses popupCount - 1 as the index of the newest child window.
     */
    private var popupCount: Int = 0
    private var childList: ArrayList<WebView>? = null
    /**
     * Kept so that goBackOrClose can call onCloseWindow directly for the newest child window.
     */
    private var customInternalBrowserWebChromeClient: CustomChromeClient? = null

    /**
     * URL prefixes that close the browser as soon as a page starting with one of them begins
     * loading. They are only read when the Bundle has useTitle set to true.
     */
    private var useCloseUrl: ArrayList<String>? = null

    companion object {
        private const val FILECHOOSER_RESULTCODE: Int = 1

        /**
         * Lives in the companion, so it is shared by every instance. The next onPageFinished
         * clears the WebView history once and then resets the flag to false.
         */
        var useHistoryClear: Boolean = false
    }

    /**
     * Left empty; the web view is built in onActivityCreated instead.
     */
    override fun initWebView() {}

    /**
     * Answers JavaScript dialogs with native AlertDialogs, hosts window.open child windows, and
     * shows fullscreen video in a container added to the activity's decor view.
     */
    inner class CustomChromeClient(
        private val fragment: BmcFragment,
        private val context: Context?,
        private val webView: ManagedWebView,
        private val progressBar: ProgressBar?
    ) : WebChromeClient() {
        /**
         * 100 * 1024 * 1024 = 104,857,600 bytes, the most onExceededDatabaseQuota will grant.
         */
        private val MAX_QUOTA = 100 * 1024 * 1024L
        private var mFullscreenContainer: FullscreenContainer? = null
        private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
        private var mCustomView: View? = null
        private var mVideoProgressView: View? = null
        private var mOriginalOrientation: Int = 0

        /**
         * Progress is ignored, so progressBar is not updated from here.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {}

        override fun onJsAlert(
            view: WebView, url: String, message: String, result: JsResult
        ): Boolean {
            // The JsResult must be answered for the page's script to continue. OK and the back key
            // confirm it, and cancelling the dialog cancels it.
            val b = AlertDialog.Builder(context)
            b.setMessage(message)
            b.setTitle("Alert")
            b.setCancelable(true)
            b.setPositiveButton(android.R.string.ok) { dialog, which -> result.confirm() }
            b.setOnCancelListener {
                result.cancel()
            }
            // Returning true consumes every key except back. Returning false for back lets the
            // dialog go on to handle that key after the result is confirmed.
            b.setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    result.confirm()
                    return@setOnKeyListener false
                } else {
                    return@setOnKeyListener true
                }
            }

            b.create()
            b.show()

            // Returning true tells the WebView that this class shows the dialog itself, so no
            // default dialog appears.
            return true
        }

        override fun onJsConfirm(
            view: WebView, url: String, message: String, result: JsResult
        ): Boolean {
            // OK confirms the result, so confirm() returns true in the page. The Cancel button,
            // the back key and a cancelled dialog all cancel it, so confirm() returns false.
            val b = AlertDialog.Builder(context)
            b.setMessage(message)
            b.setTitle("Confirm")
            b.setCancelable(true)
            b.setPositiveButton(android.R.string.ok) { dialog, which -> result.confirm() }
            b.setNegativeButton(
                android.R.string.cancel,
            ) { dialog, which -> result.cancel() }
            b.setOnCancelListener {
                result.cancel()
            }
            b.setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    result.cancel()
                    return@setOnKeyListener false
                } else {
                    return@setOnKeyListener true
                }
            }

            b.create()
            b.show()

            return true
        }

        override fun onJsPrompt(
            view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult
        ): Boolean {
            return super.onJsAlert(view, url, message, result)
        }

        override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String) {
            // Every console message is logged at verbose level. Messages containing "Error" are
            // also logged at debug level when the log level is INFO or lower.
            AppLog.verbose("", "$message -- From line $lineNumber of $sourceID")
            if (AppLog.logLevel <= Log.INFO && message.contains("Error")) {
                AppLog.debug("WebViewError", "message : $message")
            }
        }

        override fun onExceededDatabaseQuota(
            url: String, databaseIdentifier: String, quota: Long, estimatedDbSize: Long, storageQuota: Long, quotaUpdater: WebStorage.QuotaUpdater
        ) {
            // A request below the cap is granted exactly. For example, an estimate of 5,000,000
            // bytes becomes the new quota, while an estimate of 200 MiB leaves the current quota
            // unchanged.
            if (estimatedDbSize < MAX_QUOTA) {
                quotaUpdater.updateQuota(estimatedDbSize)
            } else {
                quotaUpdater.updateQuota(quota)
            }
        }

        override fun onCreateWindow(
            view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message
        ): Boolean {
            // window.open: the new window is a child WebView over the page, taken away again by
            // onCloseWindow and goBackOrClose.
            val child = WebView(view.context)
            // The child gets JavaScript and a plain WebViewClient, so its links load inside it.
            // This chrome client is reused so that nested window.open and window.close calls come
            // back here.
            child.settings.javaScriptEnabled = true
            child.webViewClient = WebViewClient()
            child.webChromeClient = this
            (wrapper as ViewGroup).addView(child, ViewGroup.LayoutParams(-1, -1))
            // childList is created on the first popup.
            if (childList == null) childList = ArrayList()
            childList!!.add(child)
            popupCount++
            (resultMsg.obj as WebView.WebViewTransport).webView = child
            // Sending the message hands the child to the WebView, which then loads the new
            // window's content into it. Returning true reports that a window was created.
            resultMsg.sendToTarget()
            return true
        }

        override fun onCloseWindow(window: WebView) {
            // Only a window the page opened is taken away; the page's own stays.
            if (childList?.remove(window) != true) return
            // A local nullable copy is made so the reference can be dropped after destroy(),
            // before the base class is called.
            var window: WebView? = window
            // A child with no URL is not torn down here. It is only removed from the list and the
            // count.
            if (window!!.url != null) {
                with(window) {
                    clearAnimation()
                    clearHistory()
                    clearView()
                    destroyDrawingCache()
                    removeAllViews()
                }
                val parent = window.parent
                val parentViewGroup = parent as ViewGroup
                // The child's parent is the wrapper that onCreateWindow added it to.
                parentViewGroup.removeView(window)
                window.destroy()

                window = null
            }
            // Keeps popupCount in step with the childList removal above.
            popupCount--
            super.onCloseWindow(window)
        }

        /**
         * The answer is passed with retain set to false, so the origin is asked again next time.
         * Cancelling the dialog counts as a denial.
         */
        override fun onGeolocationPermissionsShowPrompt(
            origin: String, callback: GeolocationPermissions.Callback
        ) {
            // The user is asked for each origin.
            AlertDialog.Builder(context).setTitle("Location").setMessage(origin)
                .setPositiveButton(android.R.string.ok) { _, _ -> callback.invoke(origin, true, false) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> callback.invoke(origin, false, false) }
                .setOnCancelListener { callback.invoke(origin, false, false) }.show()
        }

        /**
         * The progress view is built on the first call and cached, so every later call returns the
         * same view.
         */
        override fun getVideoLoadingProgressView(): View? {
            if (mVideoProgressView == null) {
                val layout = LinearLayout(context)
                layout.orientation = LinearLayout.VERTICAL
                val layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                layout.layoutParams = layoutParams
                val progressBar = ProgressBar(context)
                val barParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                barParams.gravity = Gravity.CENTER
                progressBar.setLayoutParams(barParams)
                layout.addView(progressBar)
                mVideoProgressView = layout
            }

            return mVideoProgressView
        }

        /**
         * Only one custom view is shown at a time; a second request is refused at once through its
         * own callback. The current orientation is saved so that onHideCustomView can restore it.
         */
        override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
            Log.e("", "onShowCustomView")
            if (mCustomView != null) {
                callback.onCustomViewHidden()
                return
            }
            mOriginalOrientation = fragment.requireActivity().getRequestedOrientation()
            val decor: FrameLayout = fragment.requireActivity().getWindow().getDecorView() as FrameLayout
            mFullscreenContainer = FullscreenContainer(fragment.activity)
            // Index -1 appends the view as the last child.
            mFullscreenContainer!!.addView(view, -1)
            decor.addView(mFullscreenContainer, -1)
            mCustomView = view
            mCustomViewCallback = callback
            fragment.requireActivity().setRequestedOrientation(mOriginalOrientation)
        }

        /**
         * Undoes onShowCustomView: it removes the container, forgets the view, tells the WebView
         * through the saved callback that the view is hidden, and restores the saved orientation.
         */
        override fun onHideCustomView() {
            Log.e("", "onHideCustomView")
            if (mCustomView == null) return
            val decor: FrameLayout = fragment.requireActivity().getWindow().getDecorView() as FrameLayout
            decor.removeView(mFullscreenContainer)
            mFullscreenContainer = null
            mCustomView = null
            mCustomViewCallback!!.onCustomViewHidden()
            fragment.requireActivity().setRequestedOrientation(mOriginalOrientation)
        }

    }

    /**
     * Handles page start and finish, SSL errors and URL overrides for the main WebView.
     */
    inner class PageClient(
        private val fragment: BmcFragment, private val webView: ManagedWebView?, private val progressBar: ProgressBar?
    ) : WebViewClient() {
        private var errorURL: String = ""

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            if (useCloseUrl?.any { url.startsWith(it) } == true) closeInternalBrowser()
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            if (useHistoryClear) {
                view.clearHistory()
                useHistoryClear = false
            }
            // A finish for the URL held in errorURL clears that value and skips all injection.
            if (url == errorURL) {
                errorURL = ""
                return
            }
            // Pages loaded from data:text/html URLs get no device info or callbacks.
            if (url.startsWith("data:text/html")) return

            (view as ManagedWebView).setLoaded(true)
            // The fragment's handleUrl runs before the asynchronous device info request.
            fragment.handleUrl(view, url)
            try {
                val manager = BMCManager
                // The device info arrives later through DeviceInfoCallback, which performs the
                // injection.
                manager.executeNativeCall("GET_DEVICEINFO", JsonObject2(), DeviceInfoCallback(view, manager, this))
            } catch (e: JsonException) {
                e.printStackTrace()
            }
            super.onPageFinished(view, url)
        }

        override fun onReceivedError(
            view: WebView, errorCode: Int, description: String, failingUrl: String
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            AppLog.error(TAG, "SslError = " + error.primaryError)

            // Any SSL error cancels the load, and only the primary error code is logged.
            handler.cancel()
        }

        /**
         * intent: URLs are handled natively, and returning true keeps the WebView from loading
         * them. Every other URL has its cookies read and written back for the same URL, and
         * returning false lets the WebView load it.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

            AppLog.debug("Test", "[shouldOverrideUrlLoading] request.getUrl() = " + request!!.url)

            val url: String = request.url.toString()

            if (url.startsWith("intent")) {
                val intent: Intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                try {
                    val uri = Uri.parse(intent.dataString)
                    // The intent's data URI is opened with ACTION_VIEW rather than with the parsed
                    // intent itself.
                    requireActivity().startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    val packageName = intent.getPackage()
                    if (packageName != null) {
                        requireActivity().startActivity(
                            Intent(
                                Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")
                            )
                        )
                        return true
                    }
                } catch (e: Exception) {
                    // Any other failure returns false, so the WebView tries to load the URL
                    // itself.
                    return false
                }
                return true
            } else {
                val cookies = CookieManager.getInstance().getCookie(request.url.toString())
                if (cookies != null) {
                    CookieManager.getInstance().setCookie(
                        request.url.toString(), cookies
                    )
                }
            }
            return false
        }

        /**
         * Receives the GET_DEVICEINFO reply and hands it to injectDeviceInfo.
         */
        inner class DeviceInfoCallback(
            private val view: WebView,
            private val manager: BMCManager,
            private val pageClient: PageClient
        ) : PluginExecutor {

            override fun execute(name: String?, data: String?, deviceInfo: JsonObject2?) {
                // The reply may arrive off the main thread, and loadUrl has to be called on the
                // main looper, so the work is posted there.
                val handler: Handler = Handler(Looper.getMainLooper());
                handler.post {
                    injectDeviceInfo(view, deviceInfo, manager, pageClient);
                }
            }

            /**
             * The order is fixed: bizMOB.Device.Info first, then bizMOB.FStorage, then frameCount,
             * and finally, on the first page only, onReady followed by either the push or the
             * callback event. Any exception stops the steps that remain and is only printed.
             */
            private fun injectDeviceInfo(view: WebView, deviceInfo: JsonObject2?, manager: BMCManager, pageClient: PageClient) {
                try {
                    view.loadUrl("javascript:bizMOB.Device.Info = ${deviceInfo}")
                    AppLog.info("BMCWebViewClient", "================================== javascript:bizMOB.Device.Info = ${deviceInfo}")

                    view.loadUrl("javascript:bizMOB.FStorage = ${JsonUtil.preferencesToJson(manager.getPreferences()!!)}")
                    AppLog.info("BMCWebViewClient", "================================== javascript:bizMOB.FStorage = ${JsonUtil.preferencesToJson(manager.getPreferences()!!)}")

                    // The fragment must have arguments; without them the exception ends the
                    // injection.
                    val callBackBundle = pageClient.fragment.arguments!!
                    // A missing, zero or negative frameCount is stored as 0.
                    if (callBackBundle.getInt("frameCount") > 0) {
                        pageClient.fragment.frameCount = callBackBundle.getInt("frameCount")
                    }
                    else {
                        pageClient.fragment.frameCount = 0
                    }


                    var data: String? = ""
                    var dataKey: String? = ""
                    var callback: String? = ""
                    var external_callback: String? = ""
                    var external_data: String? = ""

                    if (callBackBundle.getString("data") != null) {
                        data = callBackBundle.getString("data")
                    }
                    if (callBackBundle.getString("dataKey") != null) {
                        dataKey = callBackBundle.getString("dataKey")
                        // dataKey is removed from the Bundle, so a later page finish no longer
                        // finds it.
                        callBackBundle.remove("dataKey")
                    }
                    if (callBackBundle.getString("callback") != null) {
                        callback = callBackBundle.getString("callback")
                    }
                    if (callBackBundle.getString("external_callback") != null) {
                        external_callback = callBackBundle.getString("external_callback")
                    }
                    if (callBackBundle.getString("external_data") != null) {
                        external_data = callBackBundle.getString("external_data")
                    }



                    // Events are only sent while pageCount is 0. Empty data is replaced by "{}",
                    // so the message is always a JavaScript object literal.
                    if (pageClient.fragment.pageCount == 0) {
                        if (data != null) {
                            if (data.length > 0) {
                                data = data;
                            } else {
                                data = "{}";
                            }
                            AppLog.debug("BMCWebViewClient", "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:${data}});");
                            // For example, data {"a":1} produces responser({eventname:'onReady'},
                            // {message:{"a":1}}).
                            view.loadUrl("javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:${data}});");
                        }
                        // "onPush" goes to EventManager. Any other value, including an empty
                        // string, goes to CallbackManager under that callback name.
                        if (external_callback == "onPush") {
                            if(external_data!!.isNotEmpty()) {
                                external_data = external_data;
                            } else {
                                external_data = "{}";
                            }
                            AppLog.debug("BMCWebViewClient", "javascript:bizMOBCore.EventManager.responser({eventname:'onPush'}, {message:${external_data}});");
                            view.loadUrl("javascript:bizMOBCore.EventManager.responser({eventname:'onPush'}, {message:${external_data}});");
                        } else {
                            if(external_data!!.isNotEmpty()) {
                                external_data = external_data;
                            } else {
                                external_data = "{}";
                            }
                            AppLog.debug("BMCWebViewClient", "javascript:bizMOBCore.CallbackManager.responser({callback:'" + external_callback + "'}, {message:${external_data}});");
                            // For example, external_callback "cb1" with empty external_data
                            // produces responser({callback:'cb1'}, {message:{}}).
                            view.loadUrl("javascript:bizMOBCore.CallbackManager.responser({callback:'" + external_callback + "'}, {message:${external_data}});");
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A black backdrop for fullscreen video. onTouchEvent returns true, so touches that reach it
     * do not fall through to the views underneath.
     */
    class FullscreenContainer(context: Context?) : FrameLayout(context!!) {
        init {
            setBackgroundColor(getContext().getResources().getColor(android.R.color.black))
        }

        override fun onTouchEvent(evt: MotionEvent): Boolean {
            return true
        }
    }

    /**
     * The layout is inflated without a parent and kept in wrapper for the later lookups.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        wrapper = inflater.inflate(getLayoutId(requireActivity(), "internal_browser"), null)

        val parent: LinearLayout = wrapper!!.findViewById(ResourceIds.parent)

        // In EXTEND mode the content is pushed below the status bar. The top margin equals the top
        // of the visible display frame; for example, a frame top of 63 px gives a 63 px margin.
        // The parent must carry FrameLayout params.
        if (AppConfig.STATUS_BAR_MODE == "EXTEND") {
            val params: FrameLayout.LayoutParams = parent.getLayoutParams() as FrameLayout.LayoutParams
            val rect = Rect()
            requireActivity().window.decorView.getWindowVisibleDisplayFrame(rect)

            params.topMargin = rect.top
            parent.setLayoutParams(params)
        }
        return wrapper
    }

    override fun applyOrientation() {
        super.applyOrientation()
    }

    /**
     * Sends {"id":"CLOSE_INTERNAL_BROWSER","param":{"callback":closeCallback,"message":{}}} to the
     * native side. ClosePageCallback ignores the reply.
     */
    private fun closeInternalBrowser() {
        try {
            val cmd = "CLOSE_INTERNAL_BROWSER"
            val jsonObject = JsonObject2()
            val param = JsonObject2()
            val message = JsonObject2()

            param.put("callback", closeCallback)
            param.put("message", message)
            jsonObject.put("id", cmd)
            jsonObject.put("param", param)

            manager!!.executeNativeCall(
                cmd,
                jsonObject,
                ClosePageCallback()
            )
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }

    /**
     * The back path is tried in order: the newest popup (go back or close it), then the page's own
     * onBackButton handler when useBackButton is set, then the main history when useHistoryBack is
     * set, and otherwise closing the browser. For example, with two popups where the newest has no
     * history, one press closes it and leaves popupCount at 1.
     */
    override fun goBackOrClose() {
        if (popupCount > 0) {
            if (childList!![popupCount - 1].canGoBack()) {
                childList!![popupCount - 1].goBack()
            } else {
                customInternalBrowserWebChromeClient!!.onCloseWindow(childList!![popupCount - 1])
            }
        } else if (backAction) {
            // The JavaScript event is dispatched on the UI thread.
            requireActivity().runOnUiThread { dispatchBackButton(this) }
        } else {
            if (fWebView!!.canGoBack() && useHistoryBack) fWebView!!.goBack()
            else {
                closeInternalBrowser()
            }
        }
    }

    /**
     * The WebView is only torn down when it has a URL. It is taken out of its parent, destroyed
     * and dropped before the base class runs.
     */
    override fun onDestroy() {
        if (fWebView != null) {
            if (fWebView!!.url != null) {
                with(fWebView!!) {
                    getSettings().setDisplayZoomControls(false)
                    getSettings().setBuiltInZoomControls(false)
                    clearAnimation()
                    clearHistory()
                    clearView()
                    destroyDrawingCache()
                    removeAllViews()
                }
                val parent = fWebView?.parent
                val parentViewGroup = parent as ViewGroup
                parentViewGroup.removeView(fWebView)
                fWebView!!.destroy()

                fWebView = null
            }
        }
        super.onDestroy()
    }

    /**
     * Requires the arguments Bundle and the wrapper from onCreateView, and builds and loads the
     * WebView from the Bundle's settings.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val arg: Bundle? = arguments
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        // A clickable wrapper consumes touches that would otherwise reach views beneath the
        // fragment.
        wrapper!!.isClickable = true;

        mainView = wrapper!!.findViewById<LinearLayout>(getViewID(requireActivity(), "main_view"))
        manager = BMCManager

        fWebView = ManagedWebView(this)

        if (arg!!.getBoolean("hardwareAccelator") == true) {
            fWebView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        // When true, goBackOrClose sends onBackButton to the page instead of going back or
        // closing.
        backAction = arg.getBoolean("useBackButton", false)

        closeCallback = arg.getString("closeCallback", "");
        useHistoryBack = arg.getBoolean("useHistoryBack", false);
        removeCookie = arg.getBoolean("removeCookie", true);

        // The title bar and the close URL prefixes are only set up when useTitle is true.
        if ((arg.getBoolean("useTitle", false) == true)) {
            setupTitleBar(arg)
            useCloseUrl = arg.getStringArrayList("useCloseUrl")
        }

        fWebView!!.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        val cookieManager: CookieManager = CookieManager.getInstance()
        if (removeCookie) {
            // Removing session cookies is asynchronous, so the flush runs in its completion
            // callback.
            cookieManager.removeSessionCookies {
                flushCookies(cookieManager, it)
            }
        }
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(fWebView, true)

        fWebView!!.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        val metrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(metrics);
        with(fWebView!!.settings) {
            loadWithOverviewMode = true
            useWideViewPort = false
        }
        fWebView!!.settings.setBuiltInZoomControls(true)
        fWebView!!.setVerticalScrollbarOverlay(true)
        with(fWebView!!.settings) {
            setJavaScriptEnabled(true)
        }
        val progressbar =
            wrapper!!.findViewById<ProgressBar>(getViewID(requireActivity(), "progress"))
        // Both clients are attached before the WebView is added and loaded, so the first page load
        // goes through them.
        fWebView!!.webViewClient = PageClient(this, fWebView, progressbar)
        customInternalBrowserWebChromeClient = CustomChromeClient(this, activity, fWebView!!, progressbar)
        fWebView!!.webChromeClient = customInternalBrowserWebChromeClient

        mainView!!.addView(fWebView, ViewGroup.LayoutParams(-1, -1))

        // targetPage must be present; resolvePath turns it into the URL to load.
        var targetPage: String? = arg.getString("targetPage")
        val targetUrl = resolvePath(targetPage!!)

        // POST sends targetPageParam as a form body. For example, {"id":"a b","n":"1"} becomes
        // id=a+b&n=1, with the keys in the iterator's order.
        if ("post".equals(arg.getString("method"), ignoreCase = true)) {
            try {
                var query: String = ""
                val targetPageParam = JsonObject2(arg.getString("targetPageParam"))
                val keys: Iterator<*> = targetPageParam.keys()
                while (keys.hasNext()) {
                    val key = keys.next() as String
                    if (!query.isNullOrEmpty()) {
                        query = query + "&"
                    }
                    query = query + key + "=" + URLEncoder.encode(targetPageParam.getString(key), "UTF-8")
                }
                // The query is sent as UTF-8 bytes. A failed parse or encoding is only printed and
                // nothing is loaded.
                fWebView!!.postUrl(targetUrl!!, query.toByteArray(Charsets.UTF_8))
            } catch (e: JsonException) {
                e.printStackTrace()
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            fWebView!!.loadUrl(targetUrl!!)
        }

        // "portrait" locks portrait, any value starting with "land" locks landscape, and anything
        // else leaves the orientation unchanged. A value must be present unless it is "portrait".
        orientation = arg.getString("orientation")
        if (orientation == "portrait") {
            requireActivity().requestedOrientation = (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        } else if (orientation!!.startsWith("land")) {
            requireActivity().requestedOrientation = (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        }

    }

    /**
     * A cancelled pick or a missing intent delivers null to the waiting callback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        val result: Uri? = if (intent == null || resultCode != Activity.RESULT_OK) null else intent.data
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (mUploadMessage != null) {
                mUploadMessage!!.onReceiveValue(result)
                mUploadMessage = null
            }
        }
    }

    /**
     * Colors are hex strings without '#', and an empty value falls back to the defaults. For
     * example, "ff0000" becomes "#ff0000" before Color.parseColor, which throws on text that is
     * not a color.
     */
    fun setupTitleBar(arg: Bundle?) {
        if (arg == null) return
        var titleColor: String = arg.getString("titleColor", "ffffff")
        var titleBgColor: String = arg.getString("titleBgColor", "161718")
        val title: String? = arg.getString("title")

        // 타이틀 ui설정 (좌, 우 버튼형태 포함)
        var leftBtnImage = arg.getString("leftBtnImage", "")
        var rightBtnImage = arg.getString("rightBtnImage", "")

        val titlebar = wrapper!!.findViewById<LinearLayout>(ResourceIds.titlebar)
        if (titlebar.visibility == View.GONE) {
            titlebar.visibility = View.VISIBLE
        }

        // Colors given explicitly as empty strings also fall back to the defaults.
        if (titleColor.isEmpty()) titleColor = "ffffff"
        if (titleBgColor.isEmpty()) titleBgColor = "161718"

        if (!titleBgColor.startsWith("#")) titleBgColor = "#$titleBgColor"

        titlebar.setBackgroundColor(Color.parseColor(titleBgColor))

        // The centre title is only shown for a non-empty title.
        if (title != null) {
            if (title.isNotEmpty()) {
                val lytTitle = wrapper!!.findViewById<LinearLayout>(ResourceIds.ll_title_center)
                if (lytTitle.visibility == View.INVISIBLE) {
                    lytTitle.setVisibility(View.VISIBLE)
                }
                tvTitle = wrapper!!.findViewById(ResourceIds.tv_title)
                tvTitle!!.setText(title)
                if (!titleColor.startsWith("#")) titleColor = "#$titleColor"
                tvTitle!!.setTextColor(Color.parseColor(titleColor))
            }
        }

        // The manager must have storage here, since it is dereferenced with !!.
        val storage: AppConfig? = manager!!.getStorage()
        val currentOrientation: String? = storage!!.getOrientation()
        currentOrientation?.toIntOrNull()

        // 좌버튼 영역 삽입
        if (!leftBtnImage.isEmpty()) {
            // The left button is only shown when leftBtnImage is non-empty.
            val lytTitle = wrapper!!.findViewById<LinearLayout>(ResourceIds.ll_title_left)
            if (lytTitle.visibility == View.INVISIBLE) {
                lytTitle.setVisibility(View.VISIBLE)
            }

            leftBtn = wrapper!!.findViewById<ImageView>(ResourceIds.btn_title_left)
            try {
                // A leading slash is dropped before loading, so "/img/close.png" becomes
                // "img/close.png".
                if (leftBtnImage.startsWith("/")) {
                    leftBtnImage = leftBtnImage.substring(1)
                }
                leftBtn!!.background = loadDrawableFromConfig(leftBtnImage, requireActivity())
            } catch (e: Exception) {
                e.printStackTrace()
                leftBtn!!.setBackground(resources.getDrawable(getDrawableId(requireActivity(), "btn_close"), null))
            }
            leftBtn!!.setOnClickListener { view -> this.onLeftButtonClick(this, view) }
        }
        useCloseBtn = true;

        // The right button is set up on every call and is wired to close the browser.
        if (true) {
            llTitleRight = wrapper!!.findViewById(ResourceIds.ll_title_right)
            if (llTitleRight!!.visibility == View.INVISIBLE) {
                llTitleRight!!.setVisibility(View.VISIBLE)
            }
            rightBtn = wrapper!!.findViewById<ImageView>(ResourceIds.btn_title_right)
            try {
                if (rightBtnImage.startsWith("/")) {
                    rightBtnImage = rightBtnImage.substring(1)
                }
                rightBtn!!.setBackgroundDrawable(loadDrawableFromConfig(rightBtnImage, requireActivity()))
            } catch (e: Exception) {
                e.printStackTrace()
                // If the image fails to load, the right button also falls back to btn_close.
                rightBtn!!.setBackground(resources.getDrawable(getDrawableId(requireActivity(), "btn_close"), null))
            }
            rightBtn!!.setOnClickListener { view -> this.onRightButtonClick(this, view) }
        }
    }

    /**
     * Both title buttons do the same thing: they close the browser.
     */
    private fun onLeftButtonClick(fragment: BrowserFragment, view: View) {
        fragment.closeInternalBrowser()
    }

    private fun onRightButtonClick(fragment: BrowserFragment, view: View) {
        fragment.closeInternalBrowser()
    }

    /**
     * When the fragment becomes visible again, it is registered once more as the manager's
     * fragment and primary WebView, and the page receives an onResume event.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            AppLog.debug(TAG, " onHiddenChanged, hidden = $hidden")
            manager = BMCManager

            manager!!.setSecondaryWebView(null)
            manager!!.setFragment(this)

            manager!!.setPrimaryWebView(fWebView)
            if (fWebView != null) {
                AppUtil.evaluateJavascript(fWebView, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});")
                AppLog.debug("BMCFragment", "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});")
            }
        }
    }

    /**
     * Registers this fragment and its WebView with the manager the same way as onHiddenChanged,
     * but without sending onResume to the page.
     */
    override fun onResume() {
        super.onResume()
        manager = BMCManager

        manager!!.setSecondaryWebView(null)
        manager!!.setFragment(this)

        manager!!.setPrimaryWebView(fWebView)
    }

    override fun dispatchWindowTouch(
        callback: Window.Callback?,
        event: MotionEvent?
    ): Boolean {
        // Touches are passed straight to the window callback, which must not be null.
        return callback!!.dispatchTouchEvent(event)
    }

    override fun executeCallback(eventName: String, result: String) {}

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Lets the page handle back itself through its onBackButton event.
     */
    private fun dispatchBackButton(fragment: BrowserFragment) {
        val script = "javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});"
        AppLog.debug(fragment.TAG, script)
        AppUtil.evaluateJavascript(fWebView, script)
    }

    override fun dispatchCallback(
        pluginName: String?,
        functionName: String,
        callbackId: String?
    ) {
    }

    override fun handleUrl(view: WebView?, url: String?) {}

    /**
     * Receives the CLOSE_INTERNAL_BROWSER reply and does nothing with it.
     */
    class ClosePageCallback : PluginExecutor {
        override fun execute(name: String?, data: String?, json: JsonObject2?) {
        }
    }

    /**
     * The removal result is ignored; the cookie store is flushed in every case.
     */
    private fun flushCookies(cookieManager: CookieManager, value: Boolean?) {
        cookieManager.flush()
    }
}
