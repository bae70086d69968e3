/*
 * Shadows WebView so that each load and script still reaches ShadowWebView's own records, which
 * tests read back such as lastLoadedUrl, and is also written to AppHost's transcript. Client
 * callbacks are posted to the main looper rather than called directly, so they run only when the
 * test idles or settles the looper. Measuring and framing go through the real view's
 * PrivateAccess, so the view gets real sizes and bounds.
 */
package play

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * The host's WebView engine: Robolectric's WebView, which records what it is given, plus what a
 * real engine does on a load (the client hears the page start and finish) and on a script (its
 * callback hears the result; no script runs here, so there is none). Each script and URL goes to
 * the host's transcript.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        AppHost.record("load $url")
        // A javascript: URL is a script, not a page, so it gets no page start or finish.
        if (!url.startsWith("javascript:")) finishLoad(url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        AppHost.record("js   $script")
        // No script runs here: the engine answers that it gave no value.
        if (callback != null) Handler(Looper.getMainLooper()).post { callback.onReceiveValue("null") }
    }

    /** As a real engine's, the page takes the room that its layout gives it. */
    @Implementation
    protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Each spec's size is taken whatever its mode: an exact 1080 spec and an at-most 1080 spec
        // both give 1080.
        view.PrivateAccess().setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))
    }

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean = view.PrivateAccess().super_setFrame(left, top, right, bottom)

    private fun finishLoad(url: String) {
        Handler(Looper.getMainLooper()).post {
            // webViewClient is read when the post runs, so the client set at that moment hears
            // onPageStarted and then onPageFinished, with no favicon.
            webViewClient.onPageStarted(view, url, null as Bitmap?)
            webViewClient.onPageFinished(view, url)
        }
    }
}
