/*
 * Builds the WebView that shows a fragment's page. On construction it clears the cache, sets up
 * scripting, storage, zoom, file access, cookies and hardware layering, exposes BMCManager to page
 * scripts, and attaches a BmcWebViewClient and a WebViewChromeClient. The constructor's fragment
 * is stored before the init block runs, so initSettings already finds it and wires both clients to
 * it. Assigning fragment later rebuilds both clients for the new fragment. Callers track whether
 * the page has loaded through setLoaded and isLoaded.
 */
package com.galvetia.bizmob.core.view.webview

import android.graphics.Color
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView

import app.fragment.BmcFragment

import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity

/**
 * The fragment must already be attached to an activity, or the constructor throws before any setup
 * runs.
 */
class ManagedWebView(fragment: BmcFragment) : WebView(fragment.activity!!) {
    @JvmField
    var isNoticeWebView: Boolean = false
    var bmcWebChromeClient: WebViewChromeClient? = null
    private var bmcSlideFragmentActivity: BMCSlideFragmentActivity? = null
    var fragment: BmcFragment? = fragment
        set(fragment) {
            field = fragment
            bmcWebChromeClient =
                WebViewChromeClient(fragment!!.activity!!, this)
            webViewClient = BmcWebViewClient(fragment, this)
            webChromeClient = bmcWebChromeClient
        }
    private var isLoaded: Boolean = false
    var onScrollChangedCallback: OnScrollChangedCallback?
        get() {
            return null
        }
        set(value) {
        }

    init {
        initSettings()
    }

    fun initSettings() {
        // Clear the WebView cache (drop previously cached resources)
        clearCache(true)
        isFocusable = true
        // Page scripts can be inspected remotely only when BUILD_MODE equals dev.
        if (BMCInit.BUILD_MODE == "dev") {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        settings.defaultTextEncodingName = "UTF-8"
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setGeolocationEnabled(true)
        settings.databaseEnabled = true
        settings.setBuiltInZoomControls(true) // pinch zoom
        settings.useWideViewPort = true // honour the page's viewport meta tag for a consistent layout
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.loadWithOverviewMode = true // load the page zoomed out to fit its full width
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        settings.textZoom = 100
        settings.setSupportZoom(true)
        settings.displayZoomControls = false
        settings.allowContentAccess = true
        settings.allowFileAccess = true
        // A local file page reads neither other local files nor other origins by script
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        // Page scripts reach BMCManager as a global object under this same name.
        addJavascriptInterface(
            BMCManager,
            "BMCManager"
        )
        // A secure page may show http images and media, but loads no script or other active content over http
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(this@ManagedWebView, true) // needed for local content
        }
        setLayerType(LAYER_TYPE_HARDWARE, null)
        val frag = fragment
        val slide = bmcSlideFragmentActivity
        // A fragment wins over the slide activity. The slide activity's clients are used only when
        // no fragment is set, and when neither is set the view keeps WebView's default clients.
        if (frag != null) {
            webViewClient = BmcWebViewClient(frag, this)
            bmcWebChromeClient =
                WebViewChromeClient(frag.activity!!, this)
            setWebChromeClient(bmcWebChromeClient)
        } else if (slide != null) {
            webViewClient = BmcWebViewClient(slide, this)
            bmcWebChromeClient =
                WebViewChromeClient(slide, this)
            setWebChromeClient(bmcWebChromeClient)
        }
        setBackgroundColor(Color.WHITE)
    }

    interface OnScrollChangedCallback

    fun isLoaded(): Boolean {
        return isLoaded
    }

    fun setLoaded(loaded: Boolean) {
        isLoaded = loaded
    }

    protected override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
    }
}
