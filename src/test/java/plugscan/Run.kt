/*
 * Shared helpers for the plugscan tests, all going through AppHost and its transcript. startApp
 * brings the app up to its launcher page and clears the transcript, so later lookups see only a
 * test's own entries. reply waits for the script that answers a callback and parses its message.
 * runStarted plays an activity the app started for a result, and serve and fetch provide and read
 * loopback pages.
 */
package plugscan

import android.app.Activity
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.view.LauncherFragment
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import play.AppHost

/** The app started as Android starts it, up to its main page. */
fun startApp() {
    // The fragment list is shared between tests, so an earlier test's pages are dropped first.
    BMCInit.fragmentList.clear()
    AppHost.start()
    // Grants permission through the page's native object, as the page does.
    AppHost.callInterface("Android.permissionGranted()")
    check(AppHost.runUntil { BMCInit.fragmentList.lastOrNull() is LauncherFragment })
    AppHost.transcript.clear()
}

/** The page's callback, as the app hands it to the page. */
fun reply(callback: String): JSONObject {
    var line: String? = null
    // Waits for the newest js entry naming the callback; if it never appears, check throws.
    check(AppHost.runUntil { line = AppHost.transcript.lastOrNull { it.startsWith("js") && "{callback:'$callback'}" in it }; line != null })
    // For a line ending "{message:{"paid":true}});" the text between the marks is {"paid":true}.
    return JSONObject(line!!.substringAfter("{message:").substringBeforeLast("});"))
}

/** Runs the activity that the app started for a result, as Android would, and hands the result back. */
fun <T : Activity> runStarted(type: Class<T>, play: (T) -> Unit): T {
    val app = shadowOf(AppHost.controller.get())
    // Waits until the app has queued a start for a result.
    check(AppHost.runUntil { app.peekNextStartedActivityForResult() != null })
    val started = app.nextStartedActivityForResult
    // setup creates, starts and resumes the activity with the intent the app sent.
    val other = Robolectric.buildActivity(type, started.intent).setup().get()
    AppHost.settle()
    play(other)
    AppHost.settle()
    // Gives the result code and intent the activity set back to the app's activity.
    app.receiveResult(started.intent, shadowOf(other).resultCode, shadowOf(other).resultIntent)
    return other
}

/** A page served on this machine's loopback, as the site or module that the app opens would be. */
fun serve(html: String): String {
    // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
    val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
        val body = html.toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    server.start()
    // Every path returns the same html, so query strings such as ?done still reach it.
    return "http://localhost:${server.address.port}/page.html"
}

/** What a WebView would fetch for that URL. */
fun fetch(url: String): String = java.net.URL(url).readText()
