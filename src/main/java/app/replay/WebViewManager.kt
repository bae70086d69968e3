package app.replay

import android.content.Context
import android.view.View
import android.webkit.WebView

/**
 * Keeps injection state per caller-supplied webview id, not per WebView instance.
 */
internal class WebViewManager(
    val storeEvents: StoreEventsAdapter,
    val logger: SessionReplayLogger,
    context: Context
) {

    /**
     * The script is loaded on first injection, then reused for every webview.
     */
    private val javascriptLazy = lazy(AmpRrwebScriptLoader(context))

    val dataByWebView = mutableMapOf<Int, WebViewData>()


    /**
     * Invoked with the result of the injected script, updates webview data
     */
    private fun onScriptResult(
        webViewData: WebViewData,
        webView: WebView,
        value: String?
    ) {
        logger.debug(WebViewInjectResultMessage(webView, value))
        // Any result other than exactly "true" leaves injected false, so the next trackWebView
        // call tries again.
        webViewData.injected = value == "true"
    }

    fun trackWebView(webView: WebView, webViewId: Int) {
        // A known id skips bridge and listener setup; only the URL and injection checks below run.
        var webViewData = dataByWebView[webViewId]
        if (webViewData == null) {
            // removes the tracked data for this webview
            val cleanup = CacheEntryRemover(this, webViewId)
            // map webview instance -> data
            val data = WebViewData(webViewId)
            if (webView.isAttachedToWindow) {
                // evaluateJavascript and the bridge both need JavaScript enabled.
                webView.settings.javaScriptEnabled = true
                // Removal on detach uses this same interface name.
                webView.addJavascriptInterface(
                    JsEventBridge(data, EventStoreReference(this)),
                    "AmplitudeNativeSessionReplay"
                )
                data.injected = false
            } else {
                // if webview is not attached immediately, modify javascript interface in listener
                webView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        webView.settings.javaScriptEnabled = true
                        webView.addJavascriptInterface(
                            JsEventBridge(data, EventStoreReference(this@WebViewManager)),
                            "AmplitudeNativeSessionReplay"
                        )
                        data.injected = false
                        webView.removeOnAttachStateChangeListener(this)
                    }

                    override fun onViewDetachedFromWindow(v: View) = Unit
                })

            }

            // fires when the webview is detached from its window, attached now or later
            webView.addOnAttachStateChangeListener(object :
                View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) = Unit

                override fun onViewDetachedFromWindow(v: View) {
                    // After detach, the page can no longer reach the bridge.
                    webView.removeJavascriptInterface("AmplitudeNativeSessionReplay")
                    data.injected = false
                    cleanup()
                    // remove self
                    webView.removeOnAttachStateChangeListener(this)
                }
            })
            // add data entry
            dataByWebView[webViewId] = data

            webViewData = data
        }

        // reset state if we are looking at a new page
        if (webViewData.url != webView.url) {
            webViewData.url = webView.url
            webViewData.injected = false
        }

        // inject the script if it has not been injected for this page
        if (!webViewData.injected) {
            logger.debug(WebViewInjectStartMessage(webView))
            // Set before the async result arrives, so calls made in between do not inject twice.
            // The callback then stores the real outcome.
            webViewData.injected = true
            // this will be async
            webView.evaluateJavascript(javascriptLazy.value) { result ->
                onScriptResult(webViewData, webView, result)
            }
        }
    }


}
