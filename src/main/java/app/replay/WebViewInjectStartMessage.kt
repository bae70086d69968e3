/*
 * A log message built on demand; the concatenation renders a null URL as the text null.
 */
package app.replay

import android.webkit.WebView

class WebViewInjectStartMessage(private val webView: WebView) : () -> Any? {
    /**
     * The URL is read each time this is invoked, not at construction.
     */
    override fun invoke(): Any? = "[WebView] Going to inject rrweb: " + webView.url
}
