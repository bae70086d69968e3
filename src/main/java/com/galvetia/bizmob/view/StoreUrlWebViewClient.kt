/*
 * After any page finishes loading, passes the quoted store URL to the setStoreUrl function in the
 * splash fragment's assetWebView, and skips this while that field is null.
 */
package com.galvetia.bizmob.view

import android.webkit.WebView
import android.webkit.WebViewClient

import org.json.JSONObject

class StoreUrlWebViewClient (
    private val splashFragment: SplashFragment,
    private val storeUrl: String
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        val assetWebView = splashFragment.assetWebView
        if (assetWebView != null) {
            assetWebView.evaluateJavascript("javascript:setStoreUrl(${JSONObject.quote(storeUrl)})", null)
        }
    }
}
