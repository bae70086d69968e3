/*
 * Lets web page JavaScript push events, which are parsed from JSON and handed to the event store.
 */
package app.replay

import android.webkit.JavascriptInterface
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import webview.WebViewEvent

internal class JsEventBridge(val webViewData: WebViewData, val storeEvent: EventStoreReference) {
    val gson: Gson = GsonBuilder().serializeNulls().create()

    /**
     * Because of this annotation, record can be called from JavaScript in the WebView.
     */
    @JavascriptInterface
    fun record(event: String) {
        val element = gson.fromJson(event, WebViewEvent::class.java)
        storeEvent(element)
    }
}
