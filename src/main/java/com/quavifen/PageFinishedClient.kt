/*
 * Reports each finished page load to a callback after wiping the WebView's back history.
 */
package com.quavifen

import android.webkit.WebView
import android.webkit.WebViewClient

class PageFinishedClient(
    private val onFinished: (WebView?) -> Unit
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        view?.clearHistory()
        onFinished(view)
    }
}
