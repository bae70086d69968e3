/*
 * inflate builds the layout without a parent and finds the WebView by the ids in com.nf4.R, as
 * they stand at each call.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import com.nf4.R

/** The wait room's view: layout webview_quavifen holding the WebView webView. */
class NetfunnelWebViewBinding private constructor(val root: View, val webView: WebView) {
    companion object {
        fun inflate(inflater: LayoutInflater): NetfunnelWebViewBinding {
            val root = inflater.inflate(R.layout.webview_quavifen, null, false)
            // !! throws if the layout has no view with that id.
            return NetfunnelWebViewBinding(root, root.findViewById<WebView>(R.id.webView)!!)
        }
    }
}
