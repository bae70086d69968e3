/*
 * Drives the whole app under Robolectric through AppHost and checks what the page and the system
 * receive. Each test calls launch first, which starts the activity, answers the permission step
 * and waits for a LauncherFragment on top and a web view from AppHost.page(). Bridge calls, back
 * presses and direct calls into the view's WebViewClient and WebChromeClient all come after that.
 * Results are read from AppHost.transcript, the record of loads, started intents, dialogs and
 * script calls, and from BMCInit.fragmentList.
 */
package shell

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import app.config.AppConfig
import app.resource2.ImageLoader
import com.galvetia.bizmob.burgerking.SlideFragmentActivity
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.util.http.BaseHttpService
import com.galvetia.bizmob.core.util.session.SessionObserver
import com.galvetia.bizmob.view.LauncherFragment
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import play.AppHost
import java.io.File
import java.net.CookieManager
import java.net.HttpCookie
import java.net.InetSocketAddress
import java.net.URI

/** The shell around the page, each job from the app's start (AppHost) to what the page gets. */
@RunWith(RobolectricTestRunner::class)
class PageShellTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read once when the test object is made; tests compare the web view's last loaded URL with it
     * to see that a failed load fell back to the error page.
     */
    private val errorPage = AppConfig.INSTANCE.errorPagePath

    /** Starts the app, grants on the permission page, and waits for the launcher page. */
    private fun launch(): SlideFragmentActivity {
        val activity = AppHost.start()
        // Calls Android.permissionGranted() as the page's script would, so start-up can go on past
        // the permission step.
        AppHost.callInterface("Android.permissionGranted()")
        // Waits for both the launcher on top and its web view, since every test dereferences
        // AppHost.page() with !!; a false from runUntil fails here instead of as a later null.
        assertTrue(AppHost.runUntil { BMCInit.fragmentList.lastOrNull() is LauncherFragment && AppHost.page() != null })
        AppHost.settle()
        return activity
    }

    /** The settings store outlives a test (it keeps the first app's preferences): put back what the tests change. */
    @After
    fun restoreSettings() = AppConfig.getInstance(app).run { setResourceMode("2"); serverIp = "localhost"; serverPort = "8080" }

    /**
     * A minimal main-frame GET with a gesture and no headers; the client methods under test see
     * only the URL and these fixed answers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * True if any transcript line so far contains the text anywhere, so it proves that something
     * happened, not when; tests that need an order compare indexes in the transcript instead.
     */
    private fun said(text: String) = AppHost.transcript.any { text in it }

    @Test
    fun backGoesToTheTopPageWhichHearsItClosesOrEndsTheApp() {
        val activity = launch()
        val main = BMCInit.fragmentList.single()
        // With the back event on, a back press goes to the page as onBackButton instead of closing
        // anything, which the last transcript line and the unfinished activity show.
        AppHost.call("""{"id":"ADD_EVENT_BACKBUTTON","param":{"useBackEvent":true}}""")
        AppHost.back()
        assertTrue(AppHost.transcript.last().contains("EventManager.responser({eventname:'onBackButton'}"))
        assertFalse(activity.isFinishing)

        AppHost.call("""{"id":"OPEN_INTERNAL_BROWSER","param":{"target_page":"http://localhost/menu.html","close_callback":"menuClosed"}}""")
        assertTrue(AppHost.runUntil { BMCInit.fragmentList.size == 2 })
        // Back now closes only the top fragment: the list returns to the main fragment alone,
        // menuClosed is called and the activity stays.
        AppHost.back()
        assertEquals(listOf(main), BMCInit.fragmentList)
        assertTrue(said("{callback:'menuClosed'}"))
        assertFalse(activity.isFinishing)

        // With the event off and only the main fragment left, back finishes the activity and
        // empties the fragment list.
        AppHost.call("""{"id":"ADD_EVENT_BACKBUTTON","param":{"useBackEvent":false}}""")
        AppHost.back()
        assertTrue(activity.isFinishing)
        assertTrue(BMCInit.fragmentList.isEmpty())
    }

    @Test
    fun restartBringsTheSplashBack() {
        launch()
        // Lines recorded before the restart are skipped, so the splash and index loads found below
        // are the ones that follow it.
        val before = AppHost.transcript.size
        AppHost.call("""{"id":"EXIT_APP","param":{"kill_type":"restart"}}""")
        val index = "load file:///android_asset/contents/index.html"
        assertTrue(AppHost.runUntil { index in AppHost.transcript.drop(before) })
        AppHost.settle()
        val after = AppHost.transcript.drop(before)
        // The order is checked by index: the restart intent, then the splash page, then
        // index.html; start at 0, splash at 2 and index at 5 pass. indexOf gives -1 for a missing
        // line, so a missing splash or index fails the comparisons too.
        val splash = after.indexOf("load file:///android_asset/common_pages/pages/splash.html")
        assertTrue(splash > after.indexOfFirst { it.startsWith("start ") && "kill_type=restart" in it })
        assertTrue(after.indexOf(index) > splash)
        assertTrue(BMCInit.fragmentList.single() is LauncherFragment)
        assertTrue(after.last { it.startsWith("js ") }.contains("{eventname:'onReady'}"))
    }

    @Test
    fun idleTimeoutTellsThePageTheSeconds() {
        launch()
        try {
            AppHost.call("""{"id":"SET_SESSION_TIMEOUT","param":{"session_timeout":1,"callback":"set"}}""")
            assertTrue(AppHost.runUntil { said("{eventname:'onSessionTimeout'}, {message:{\"sec\":1}}") })
        } finally {
            // Runs even when the wait fails, putting the timeout back to 7200 for the tests that
            // follow.
            SessionObserver.setTime(7200)
        }
    }

    @Test
    fun eachServerModeServesIndexAndAMissingOneGivesTheErrorPage() {
        launch()
        val view = AppHost.page()!!
        val storage = BMCManager.getStorage()!!
        // Calls the view's own interceptor and reads the response body; null means the interceptor
        // gave no response for the URL.
        fun fetch(url: String) = view.webViewClient.shouldInterceptRequest(view, request(url))?.data?.reader()?.readText()

        storage.setResourceMode("assets")
        assertEquals(app.assets.open("contents/index.html").reader().readText(), fetch("http://localhost/"))

        storage.setResourceMode("local")
        // Local mode with no contents/index.html in the data directory: the fetch gives null, the
        // error page loads and the contents version is reset from 3 to 0.
        storage.contentsMajorVersion = "3"
        assertNull(fetch("http://localhost/"))
        AppHost.settle()
        assertEquals(errorPage, shadowOf(view).lastLoadedUrl)
        assertEquals("0", storage.contentsMajorVersion)
        File(app.applicationInfo.dataDir, "contents").apply { mkdirs() }.resolve("index.html").writeText("local page")
        assertEquals("local page", fetch("http://localhost/"))

        // Port 0 lets the system choose a free port, which is then written into the storage so
        // serverUrl points at this server; the 8 passed below is the byte length of "web page".
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/bizmob/") { it.sendResponseHeaders(200, 8); it.responseBody.use { out -> out.write("web page".toByteArray()) } }
        server.start()
        storage.setResourceMode("web")
        storage.serverPort = server.address.port.toString()
        assertEquals("web page", fetch(storage.serverUrl))
        server.stop(0)
        // Loading a blank page first means the error page seen next was loaded by this failed
        // fetch, not left from the local-mode check above.
        view.loadUrl("about:blank")
        assertNull(fetch(storage.serverUrl))
        AppHost.settle()
        assertEquals(errorPage, shadowOf(view).lastLoadedUrl)

        // a page that the engine fails to load
        view.loadUrl("about:blank")
        storage.contentsMajorVersion = "3"
        // The engine's own load failure, with no error details, also resets version 3 to 0 and
        // loads the error page.
        view.webViewClient.onReceivedError(view, request("http://localhost/gone.html"), null)
        AppHost.settle()
        assertEquals(errorPage, shadowOf(view).lastLoadedUrl)
        assertEquals("0", storage.contentsMajorVersion)

        // absolute mode puts the page's path under the absolute URL
        ImageLoader.setAbsoluteUrl("https://cdn.example/app")
        assertEquals("https://cdn.example/app/index.html", ImageLoader.resolveUrl(ImageLoader.MODE_ABSOLUTE, "index.html"))
    }

    @Test
    fun linksGoWhereTheCodeSendsThem() {
        launch()
        val view = AppHost.page()!!
        val intentLink = "intent://open#Intent;scheme=reader;package=com.example.reader;end"
        assertTrue(view.webViewClient.shouldOverrideUrlLoading(view, request(intentLink)))
        AppHost.settle()
        // No app resolves the link yet, so the store's details page for the package named in the
        // link is opened instead.
        assertTrue(said("start android.intent.action.VIEW market://details?id=com.example.reader"))

        val installed = Intent.parseUri(intentLink, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE)
        shadowOf(app.packageManager).addResolveInfoForIntent(installed, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.reader"; name = "Main" }
        })
        assertTrue(view.webViewClient.shouldOverrideUrlLoading(view, request(intentLink)))
        AppHost.settle()
        assertTrue(said("start android.intent.action.VIEW reader://open"))
        // a component named in the link is not started: the app that the link names opens as a browser opens it
        assertTrue(view.webViewClient.shouldOverrideUrlLoading(view, request(intentLink.replace(";end", ";component=com.example.reader/.Main;end"))))
        val started = shadowOf(app).nextStartedActivity
        assertTrue(started.component == null && started.hasCategory(Intent.CATEGORY_BROWSABLE) && started.`package` == "com.example.reader")

        assertTrue(view.webViewClient.shouldOverrideUrlLoading(view, request("https://www.example.com/menu")))
        AppHost.settle()
        assertTrue(said("start android.intent.action.VIEW https://www.example.com/menu"))
        // A bundled asset page gives false, so the web view loads it itself.
        assertFalse(view.webViewClient.shouldOverrideUrlLoading(view, request("file:///android_asset/contents/index.html")))
    }

    @Test
    fun remoteAndServerFilesKeepTheirTypeAndGoWithTheSessionCookies() {
        launch()
        val view = AppHost.page()!!
        val storage = BMCManager.getStorage()!!
        // One entry per request the server gets: its Cookie header, or null when it carries none.
        val cookies = mutableListOf<String?>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            cookies.add(it.requestHeaders.getFirst("Cookie"))
            if (it.requestURI.path.endsWith(".css")) it.responseHeaders.add("Content-Type", "text/css")
            it.sendResponseHeaders(200, 2); it.responseBody.use { out -> out.write("ok".toByteArray()) }
        }
        server.start()
        val host = "http://127.0.0.1:${server.address.port}"
        fun fetch(path: String) = view.webViewClient.shouldInterceptRequest(view, request(host + path))!!
        try {
            // assets mode: a remote stylesheet
            assertEquals("text/css", fetch("/menu.css").mimeType)
            // server mode, the server on another host than localhost: its files, before and after the session's cookies are stored
            storage.setResourceMode("web")
            storage.serverIp = "127.0.0.1"
            storage.serverPort = server.address.port.toString()
            BaseHttpService.setCookieManager(CookieManager())
            assertEquals("ok", fetch("/bizmob/file/menu.png").data.reader().readText())
            listOf("sid", "lang").forEach { BaseHttpService.getCookieManager()!!.cookieStore.add(URI(host), HttpCookie(it, "1").apply { version = 0 }) }
            fetch("/bizmob/file/menu.png")
            // Three requests reached the server: the stylesheet and the first image without
            // cookies, then the image after both cookies were stored, sent together as "sid=1;
            // lang=1".
            assertEquals(listOf(null, null, "sid=1; lang=1"), cookies)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun confirmDialogButtonsAnswerThePage() {
        launch()
        val view = AppHost.page()!!
        val confirmed = mutableListOf<Boolean>()
        val results = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).map { button ->
            val result = JsResult { confirmed.add(it.result) }
            view.webChromeClient!!.onJsConfirm(view, "http://localhost/", "Leave the order?", result)
            AppHost.settle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            AppHost.settle()
            result
        }
        assertTrue(said("dialog Leave the order?"))
        // The receiver hears a single true, from the positive button; the negative button's answer
        // shows as a cancelled result instead.
        assertEquals(listOf(true), confirmed)
        assertFalse(shadowOf(results[0]).wasCancelled())
        assertTrue(shadowOf(results[1]).wasCancelled())

        // a site asks for the location: the user answers
        val located = mutableListOf<Boolean>()
        view.webChromeClient!!.onGeolocationPermissionsShowPrompt("https://maps.example/") { _, allow, _ -> located.add(allow) }
        AppHost.settle()
        // Nothing is answered before the user clicks.
        assertTrue(located.isEmpty())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppHost.settle()
        assertEquals(listOf(false), located)
    }

    @Test
    fun fullscreenVideoGivesBackThePageOrientation() {
        val activity = launch()
        val chrome = AppHost.page()!!.webChromeClient!!
        // A non-default orientation first, so the check after hiding shows the earlier value is
        // given back, not a fixed one.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        var hidden = false
        chrome.onShowCustomView(android.view.View(activity)) { hidden = true }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        chrome.onHideCustomView()
        assertTrue(hidden)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.requestedOrientation)
    }

    @Test
    fun chosenFileReachesThePage() {
        val activity = launch()
        val view = AppHost.page()!!
        var chosen: Array<Uri>? = null
        view.webChromeClient!!.onShowFileChooser(view, { chosen = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        })
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
        val file = Uri.parse("content://com.example.files/receipt.pdf")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))
        AppHost.settle()
        assertEquals(listOf(file), chosen?.toList())
    }

    @Test
    fun networkChangeReachesThePage() {
        // The contents' own config (local mode) turns the network check on.
        AppConfig.getInstance(app).setResourceMode("local")
        File(app.applicationInfo.dataDir, "contents/bizMOB").apply { mkdirs() }.resolve("app.config")
            .writeText("""{"PRODUCTION":{"NETWORK":{"DETECT_STAUTS":true}}}""")
        launch()
        assertTrue(said("load file://${app.applicationInfo.dataDir}/contents/index.html"))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Finds the app's network callback among those registered with the connectivity service by
        // its class name; null until it has registered.
        fun watcher() = shadowOf(connectivity).networkCallbacks.singleOrNull { it.javaClass.name.contains("CheckNetworkStatePlugin") }
        assertTrue(AppHost.runUntil { watcher() != null })
        watcher()!!.onLost(ShadowNetwork.newInstance(1))
        AppHost.settle()
        assertTrue(said("{eventname:'onnetworkstatechange'}, {message:{\"type\":\"none\",\"connected\":false}}"))
    }
}
