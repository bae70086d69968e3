/*
 * Runs EumSdk against one local server that answers the setting request with an eumEnable value
 * and records the first event of every collected post. With the setting off, nothing is posted and
 * the default crash handler is left in place. With it on, one activity with a fragment and one
 * reported exception yield four posts: a session event, two view events and an error event. All of
 * them share one session id and the same client, device and OS fields.
 */
package com.galsanor.sdkeum

import android.os.Build
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * EumSdk is set up once per process, so the disabled case runs first (methods in name order).
 * A loopback server stands in for both the setting server and the collector.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class EumSdkTest {
    /**
     * Queues hand data from the server thread to the test, which polls them with timeouts.
     */
    private val settingRequests = LinkedBlockingQueue<String>()
    private val posts = LinkedBlockingQueue<JSONObject>()
    /**
     * Captured when the instance is made, before initialize runs, so stop can put it back after
     * each test.
     */
    private val handlerBefore = Thread.getDefaultUncaughtExceptionHandler()
    private lateinit var server: HttpServer

    private fun start(eumEnable: Boolean) {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/setting") {
            settingRequests.add(it.requestURI.query)
            answer(it, """{"eumEnable":$eumEnable}""")
        }
        server.createContext("/collect") {
            // Only the first object of each posted array is kept.
            posts.add(JSONArray(it.requestBody.readBytes().decodeToString()).getJSONObject(0))
            answer(it, "")
        }
        server.start()
        val url = "http://${server.address.hostString}:${server.address.port}"
        EumSdk.initialize(RuntimeEnvironment.getApplication(), "client-7", "$url/collect", "$url/setting", false, true)
    }

    private fun answer(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        // A length of -1 means no body is sent.
        exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @After
    fun stop() {
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore)
        server.stop(0)
    }

    @Test
    fun disabledSettingSendsNothing() {
        start(eumEnable = false)
        // The setting request must arrive within 5 s with a query starting ts=.
        assertTrue(settingRequests.poll(5, TimeUnit.SECONDS)!!.startsWith("ts="))
        Thread.sleep(300)
        Robolectric.buildActivity(FragmentActivity::class.java).setup()

        assertNull(posts.poll(1, TimeUnit.SECONDS))
        // With the setting off, the SDK never replaced the crash handler.
        assertSame(handlerBefore, Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test
    fun enabledSettingSendsSessionViewsAndErrors() {
        start(eumEnable = true)
        val deadline = System.currentTimeMillis() + 5000
        // The crash handler is the last thing set up, after the lifecycle callbacks.
        while (Thread.getDefaultUncaughtExceptionHandler() === handlerBefore && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }

        // The first screen takes 50 ms from its creation to its start, which opens the session.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).create().also { Thread.sleep(50) }
            .start().postCreate(null).resume().visible().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, Fragment()).commitNow()
        // Calls the installed handler directly with a made-up exception instead of throwing one.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))

        // Exactly four posts are awaited, up to 5 s each, and a missing one fails on the null.
        val sent = List(4) { posts.poll(5, TimeUnit.SECONDS)!! }
        val session = sent.single { !it.has("view") }
        // Error events may carry a view too, so they are left out when collecting view names.
        val views = sent.filter { it.has("view") && !it.has("error") }.map { it.getJSONObject("view").getString("name") }
        val error = sent.single { it.has("error") }
        val sessionId = session.getJSONObject("session").getString("id")

        assertEquals("session", session.getJSONObject("event").getString("type"))
        assertEquals(setOf("FragmentActivity", "Fragment"), views.toSet())
        val first = sent.single { !it.has("error") && it.optJSONObject("view")?.getString("name") == "FragmentActivity" }
        assertTrue(first.getJSONObject("view").getLong("load_time") >= 50_000_000)
        assertEquals("error", error.getJSONObject("event").getString("type"))
        assertEquals("IllegalStateException", error.getJSONObject("error").getString("type"))
        assertEquals("boom", error.getJSONObject("error").getString("message"))
        // The stack is kept as multi-line text.
        assertTrue(error.getJSONObject("error").getString("stack").contains("\n"))
        // Every post shares the session id and carries the client id, device brand and model, and
        // OS name and version.
        for (event in sent) {
            assertEquals(sessionId, event.getJSONObject("session").getString("id"))
            assertEquals("client-7", event.getJSONObject("client").getString("id"))
            assertEquals(Build.BRAND, event.getJSONObject("device").getString("brand"))
            assertEquals(Build.MODEL, event.getJSONObject("device").getString("model"))
            assertEquals("Android", event.getJSONObject("os").getString("name"))
            assertEquals(Build.VERSION.RELEASE, event.getJSONObject("os").getString("version"))
        }
    }
}
