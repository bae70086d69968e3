package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import com.nf4.e_2
import com.nf4.f_2

/** The wait room's view: layout webview_quavifen holding the WebView webView. */
class NetfunnelWebViewBinding private constructor(val root: View, val webView: WebView) {
    companion object {
        fun inflate(inflater: LayoutInflater): NetfunnelWebViewBinding {
            val root = inflater.inflate(f_2.webview_quavifen, null, false)
            return NetfunnelWebViewBinding(root, root.findViewById<WebView>(e_2.webView)!!)
        }
    }
}
