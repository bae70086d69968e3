/*
 * Runs Quavifen and NetworkClient against a QueueServer and against small HttpServers with fixed
 * replies. It checks how keys are granted, returned and waited for, and how replies are parsed and
 * retried. Each test instance starts a fresh QueueServer and initializes Quavifen with its URL,
 * and the callback collects every status code it hears. ScriptRecordingWebView keeps every
 * evaluated script, so that the wait page's successive metric updates can be read in order.
 */
package com.nf4

import android.app.Activity
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.nf4.model.ValidateResponse
import com.nf4.network.NetworkClient
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import queueserver.QueueServer
import storage.LocalKeyStore
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

/** Keeps every script the app runs in a page, not only the last. */
@Implements(WebView::class)
class ScriptRecordingWebView : ShadowWebView() {
    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Records the script and then hands it on, so the shadow keeps its own behaviour.
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Kept in the companion object so the test can read it without reaching the shadow
         * instance.
         */
        val scripts = mutableListOf<String>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class QueueTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = QueueServer().start()
    private val heard = mutableListOf<Int>()
    private val callback = object : QuavifenCallback {
        override fun onComplete(statusCode: Int, message: String) { heard += statusCode }
        override fun onTimeout(statusCode: Int, message: String) { heard += statusCode }
    }

    init {
        // Runs after server is set, because property initializers and init blocks run in
        // declaration order.
        Quavifen.initialize(server.url, server.url + "/error.html", 3000L, 0, false, false, statusBarStyle = "auto")
    }

    @After
    fun stop() = server.stop()

    private fun until(what: String, condition: () -> Boolean) {
        // Up to 300 rounds, each running the main looper and then waiting 20 ms, so roughly six
        // seconds before the test fails with the name of what it waited for.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /**
     * The key stored on the device for shop/order, or null when none is kept.
     */
    private fun keyHeld() = LocalKeyStore.getKeys(app, "shop", "order")?.nfKey

    @Test
    fun freeQueueGivesAKey() {
        Quavifen.start(app, "shop", "order", callback)
        until("entry") { heard.isNotEmpty() }
        assertEquals(listOf(200), heard)
        // The first key this server issues starts with K1.
        assertTrue(keyHeld()!!.startsWith("K1-shop-order"))
        assertEquals(1, server.insideCount())
    }

    @Test
    fun returningTheKeyFreesThePlace() {
        Quavifen.start(app, "shop", "order", callback)
        until("entry") { heard.isNotEmpty() }
        Quavifen.stop(app, "shop", "order", callback)
        until("return") { heard.size == 2 }
        assertEquals(listOf(200, 200), heard)
        // Returning the key must empty the server's inside count and remove the stored key.
        assertEquals(0, server.insideCount())
        assertEquals(null, keyHeld())
    }

    @Test
    fun waitRoomShowsTheCountAndClosesWithTheKey() {
        // The first "other" request gets in (200) and the next two wait (201), so shop must wait
        // behind two.
        val others = (1..3).map { runBlocking { NetworkClient.requestKey("other", "$it", null, null) } }
        assertEquals(listOf(200, 201, 201), others.map { it.code })
        Quavifen.start(app, "shop", "order", callback)
        until("the wait room") { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val room = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get()
        val webView = room.findViewById<WebView>(R.id.webView)
        until("the wait page") { shadowOf(webView).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("vwrContentHandler.js"))
        // The page-finished call is made by hand, which sends the first setVWRMetrics.
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/")
        val metrics = { ScriptRecordingWebView.scripts.filter { it.startsWith("javascript:setVWRMetrics") } }
        // The first metrics call must show two ahead.
        assertTrue(metrics().single().endsWith(", 0, 2, 0)"))
        // Pairs counts 1 and 0 with others[0] and others[1]: each return leaves one fewer ahead,
        // and the value before the count is 100 − 50 × count, so 50 and then 100.
        for ((count, other) in listOf(1, 0).zip(others)) {
            runBlocking { NetworkClient.returnKey(other.key, other.port, null) }
            until("$count ahead") { metrics().last().endsWith(", ${100 - 50 * count}, $count, 0)") }
        }
        // Returning the last holder lets shop in; its key is the fourth issued, K4, after the
        // three others.
        runBlocking { NetworkClient.returnKey(others[2].key, others[2].port, null) }
        until("entry") { room.isFinishing }
        assertEquals(listOf(200), heard)
        assertTrue(keyHeld()!!.startsWith("K4-shop-order"))
        assertEquals(1, server.insideCount())
    }

    @Test
    fun leavingTheWaitRoomBeforeItsPageArrivesEndsIt() {
        // One other holder keeps the place taken, so shop has to wait.
        runBlocking { NetworkClient.requestKey("other", "1", null, null) }
        val release = CountDownLatch(1)
        val sent = CountDownLatch(1)
        // The page server blocks each request until release opens, and counts down sent once the
        // page is written.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                release.await()
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.use { it.write("<html><head></head></html>".toByteArray()) }
                sent.countDown()
            }
            start()
        }
        try {
            Quavifen.start(app, "shop", "order", callback)
            until("the wait room") { shadowOf(app).peekNextStartedActivity() != null }
            val intent = shadowOf(app).nextStartedActivity
            val response = intent.getParcelableExtra<ValidateResponse>("response")!!
            // Points the wait page at the blocked server, so its fetch is still pending when the
            // user leaves.
            intent.putExtra("response", response.copy(vwrHtml = "http://127.0.0.1:${slow.address.port}/vwr.html"))
            @Suppress("UNCHECKED_CAST")
            val room = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            val webView = room.get().findViewById<WebView>(R.id.webView)
            // Leaves and destroys the room while the fetch is blocked.
            room.get().onBackPressed()
            room.pause().stop().destroy()
            release.countDown()
            until("the page") { sent.count == 0L }
            // Gives a late reply time to reach the main thread before the checks below.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(shadowOf(webView).lastLoadDataWithBaseURL)
            // Leaving the wait room must report 499 and nothing else.
            assertEquals(listOf(499), heard)
        } finally {
            // Opens the latch again in case the test failed early, so that stop does not wait on a
            // blocked handler; a second countDown does nothing.
            release.countDown()
            slow.stop(0)
        }
    }

    /**
     * Replies with the given bodies in order and repeats the last for any later request; for
     * example, 503, 200, 503 answers the first call with 503, the second with 200 and every later
     * call with 503. It also points NetworkClient at this server, replacing its earlier settings.
     */
    private fun replying(vararg bodies: Pair<Int, String>, timeout: Long = 3000L): HttpServer {
        var next = 0
        return HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val (code, body) = bodies[minOf(next++, bodies.size - 1)]
                exchange.sendResponseHeaders(code, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
            NetworkClient.configure("http://127.0.0.1:${address.port}", timeout, 1, null)
        }
    }

    @Test
    fun malformedReplyIsRefused() {
        val fake = replying(200 to "queue busy")
        try {
            runBlocking { NetworkClient.requestKey("shop", "order", null, null) }
            fail("no error")
        } catch (e: IllegalArgumentException) {
            // The reply lacks the code-and-fields form, so parsing must fail with the body in the
            // message.
            assertEquals("Invalid response format: queue busy", e.message)
        } finally {
            fake.stop(0)
        }
    }

    @Test
    fun aTimeoutOfZeroMeansNone() {
        val fake = replying(200 to "200:key=k1", timeout = 0L)
        try {
            // A timeout of 0 must still let the reply through.
            assertEquals("k1", runBlocking { NetworkClient.requestKey("shop", "order", null, null) }.key)
        } finally {
            fake.stop(0)
        }
    }

    @Test
    fun valuesKeepTheirSeparatorsAndFailedCallsAreRetriedExceptReturn() {
        val fake = replying(503 to "down", 200 to "200:key=a:b==&nwait=3", 503 to "down")
        try {
            // The first 503 is retried and the second reply, 200, is used; the key keeps its ':'
            // and its trailing '=='.
            val response = runBlocking { NetworkClient.requestKey("shop", "order", null, null) }
            assertEquals("a:b==", response.key)
            assertEquals(3, response.nwait)
            // returnKey receives 503 and must fail.
            assertTrue(runCatching { runBlocking { NetworkClient.returnKey("a:b==", null, null) } }.isFailure)
        } finally {
            fake.stop(0)
        }
    }
}
