/*
 * Mutable state for one WebView under an id: url starts null and injected starts false until other
 * code sets them.
 */
package app.replay

class WebViewData(val id: Int) {
    var url: String? = null
    var injected: Boolean = false
}
