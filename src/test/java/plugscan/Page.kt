package plugscan

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.FrameLayout
import app.fragment.BmcFragment
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity
import com.galvetia.bizmob.core.view.webview.ManagedWebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Interim host until the start chain's support lands: one page fragment with a WebView. */
class HostActivity : BMCFragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
    }
}

class PageFragment : BmcFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        fWebView = ManagedWebView(this)
        return fWebView!!
    }
    override fun dispatchCallback(javascriptWorker: String?, callbackName: String, callbackMessage: String?) {
        requireActivity().runOnUiThread {
            fWebView!!.evaluateJavascript("bizMOBCore.CallbackManager.responser({callback:'$javascriptWorker'}, {message:$callbackName});", null)
        }
    }
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden && callbackName != "") dispatchCallback(callbackName, callbackMessage, "")
    }
    override fun executeCallback(command: String, viewId: String) {}
    override fun initWebView() {}
    override fun handleUrl(view: WebView?, url: String?) {}
    override fun dispatchWindowTouch(callback: Window.Callback?, event: MotionEvent?) = false
}

class Page {
    init {
        BMCInit.context = RuntimeEnvironment.getApplication()
        BMCInit.LAUNCHER_ACTIVITY = HostActivity::class.java
    }
    val activity: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    val fragment = PageFragment()

    init {
        BMCInit.fragmentList.clear()
        activity.supportFragmentManager.beginTransaction().add(fragment, "page").commitNow()
        BMCInit.fragmentList.add(fragment)
        BMCManager.setFragment(fragment)
        BMCManager.setPrimaryWebView(fragment.fWebView)
    }

    /** The page's bridge call. */
    fun call(request: String) = BMCManager.execPluginWithJSB(request)

    /** The last script the app ran in the page. */
    val lastScript: String? get() = shadowOf(fragment.fWebView).lastEvaluatedJavascript

    fun await(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Starts the activity the app asked for, as Android would, and hands its result back. */
    fun <T : Activity> runStarted(type: Class<T>, play: (T) -> Unit): T {
        await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        val other = Robolectric.buildActivity(type, started.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        play(other)
        shadowOf(Looper.getMainLooper()).idle()
        val result = shadowOf(other)
        shadowOf(activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
        return other
    }
}

/** A page served on this machine's loopback, as the module or site the app opens would be. */
fun serve(html: String): String {
    val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
        val body = html.toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    server.start()
    return "http://localhost:${server.address.port}/page.html"
}

/** What a WebView would fetch for that URL. */
fun fetch(url: String): String = java.net.URL(url).readText()
