/*
 * A log message formatted on demand: webView.url is read at invoke time, and a null URL or script
 * prints as the text null.
 */
package app.replay

import android.webkit.WebView

/**
 * Message holds the WebView's current URL and the full script text.
 */
class WebViewInjectResultMessage(val webView: WebView, val script: String?) : () -> Any? {
    override fun invoke(): String {
        return "[WebView] Injected rrweb script into ${webView.url}: $script"
    }
}
