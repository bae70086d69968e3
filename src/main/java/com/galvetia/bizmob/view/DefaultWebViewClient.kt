/*
 * Web view client whose page-finished handler only runs the base WebViewClient behavior.
 */
package com.galvetia.bizmob.view

import android.webkit.WebView
import android.webkit.WebViewClient

class DefaultWebViewClient : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
    }
}
