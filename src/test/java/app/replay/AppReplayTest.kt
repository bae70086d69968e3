/*
 * Runs the app's own analytics client through a leave-and-return so that a sampled session begins,
 * then checks that its replay records the main page and uploads it to a loopback server. The
 * replay must be pointed at the server and attached to the window before the session changes.
 * After that a frame is drawn, the stored file is flushed and the first upload is parsed.
 */
package app.replay

import com.amplitude.android.GuardedAmplitudeFeature
import com.galvetia.bizmob.burgerking.Init
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import play.AppHost

/** The app's own replay, as its analytics client runs it from the start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppReplayTest {
    @Test
    @OptIn(GuardedAmplitudeFeature::class) // the host reports leaving the app and coming back, as Android's lifecycle does
    fun theMainPagesViewsAreUploadedAsAFullSnapshotInASampledSession() {
        val uploads = CopyOnWriteArrayList<String>()
        // Port 0 picks a free port, and every request gets 200 with no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                uploads += "${exchange.requestURI.query} ${exchange.requestBody.readBytes().decodeToString()}"
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            }
            start()
        }
        val activity = AppHost.start()
        AppHost.callInterface("Android.permissionGranted()")
        val replay = AppHost.replayPlugin().sessionReplay
        replay.setServerUrl("http://127.0.0.1:${server.address.port}/track")
        // Curtains spies on the first test's window manager only; Robolectric makes a new one per test
        val decor = activity.window.decorView
        if (decor !in curtains.Curtains.rootViews) replay.attachToView(decor, activity.window)
        // A session is recorded when its id is in the app's sample (0.005): the user comes back at such a time.
        val analytics = Init.getAmplitude()!!
        val left = System.currentTimeMillis()
        // Tries each millisecond from 600,000 ms after leaving until the sample filter accepts
        // one, so the returning session is one that records.
        val back = generateSequence(left + 600_000) { it + 1 }.first { SampleRateFilter(0.005).shouldSample(it) }
        analytics.onExitForeground(left)
        analytics.onEnterForeground(back)
        // The current file's name holds the session id between hyphens, so this waits for the
        // replay to switch to the new session's file.
        assertTrue(AppHost.runUntil { replay.storage.getString(PersistentStorage.CURRENT_FILE_URI_KEY).orEmpty().contains("-$back-") })
        decor.requestLayout() // the next frame
        assertTrue(AppHost.runUntil { replay.storage.storageDir.listFiles().orEmpty().any { it.length() > 0 } })
        analytics.flush()
        assertTrue(AppHost.runUntil(30_000) { uploads.isNotEmpty() })
        val (query, body) = uploads[0].split(" ", limit = 2)
        assertTrue(query.contains("session_id=$back"))
        val events = JsonParser.parseString(body).asJsonObject["events"].asJsonArray.map { unpack(it.asString) }
        // Expects a meta event (type 4) followed by one full snapshot (type 2), which names the
        // page's class.
        assertEquals(listOf(4, 2), events.map { it["type"].asInt })
        assertTrue(events[1]["data"].toString().contains(AppHost.page()!!.javaClass.name))
        server.stop(0)
    }
}
