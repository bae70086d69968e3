/*
 * Exercises a SessionReplay built against a loopback upload server and reads what it stores back
 * from its folder. Stored files hold NUL-separated events that unpack turns back into objects.
 * Tests drive capture by firing pre-draw listeners or dispatching touches, then poll with
 * waitUntil, which advances the main looper and sleeps so background writes and uploads can
 * finish.
 */
package app.replay

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.config.ConfigManager
import com.galvetia.bizmob.burgerking.Init
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.Inflater
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import play.AppHost

/** A stored or uploaded event: a JSON string of the deflated event. */
internal fun unpack(event: String): JsonObject {
    // The JSON string's characters are taken one byte each through ISO-8859-1, which maps code
    // points 0 to 255 to the same byte values.
    val bytes = Gson().fromJson(event, String::class.java).toByteArray(Charsets.ISO_8859_1)
    val inflater = Inflater().apply { setInput(bytes) }
    // Inflater() without nowrap expects zlib-wrapped data, and inflate fills this 4,194,304-byte
    // buffer at most once and returns the count, so only that many bytes are parsed.
    val out = ByteArray(1 shl 22)
    return JsonParser.parseString(String(out, 0, inflater.inflate(out))).asJsonObject
}

class ReplayTestActivity : Activity() {
    lateinit var label: TextView
    lateinit var secret: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        label = TextView(this).apply { text = "Hello" }
        secret = EditText(this).apply { setText("secret"); isCursorVisible = false }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(label)
            addView(secret)
        })
    }
}

/**
 * Each test gets a fresh upload server and a SessionReplay for session 1000, made only after the
 * app's own replay has stepped aside, and tearDown shuts both down.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionReplayTest {
    private val uploads = CopyOnWriteArrayList<String>()
    /**
     * The status the server answers with, volatile because tests change it while the server thread
     * reads it.
     */
    @Volatile private var status = 200
    private lateinit var server: HttpServer
    private lateinit var activity: ReplayTestActivity
    private lateinit var replay: SessionReplay

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                uploads += exchange.requestBody.readBytes().decodeToString()
                exchange.sendResponseHeaders(status, 2)
                exchange.responseBody.use { it.write("ok".toByteArray()) }
            }
            start()
        }
        // One replay an app: the app's own (Init's analytics plugin) keeps its current file, sequence and daily bytes in
        // the same folder and settings. Once its session has started it stands down, leaving them as a new install has them.
        val appReplay = AppHost.replayPlugin()
        // The app's replay sets its current file URI once its session has started, so this waits
        // for that key before removing it.
        waitUntil { appReplay.sessionReplay.storage.getString(PersistentStorage.CURRENT_FILE_URI_KEY) != null }
        Init.getAmplitude()!!.remove(appReplay)
        appReplay.teardown()
        RuntimeEnvironment.getApplication().getSharedPreferences("amplitude-session-replay-replay-sequence", 0).edit().clear().commit()
        activity = Robolectric.buildActivity(ReplayTestActivity::class.java).setup().get()
        // built as the analytics plugin builds it, with the upload server on this machine
        replay = SessionReplay(
            "api-key", RuntimeEnvironment.getApplication(), "device", 1000L, sampleRate = 1.0,
            serverUrl = "http://127.0.0.1:${server.address.port}/track",
        )
        // The replay above, for session 1000 with sample rate 1.0, names its files
        // replay-sequence-1000- and records every session, and it is attached only once started.
        waitUntil { replay.isStarted }
        // Curtains spies on the first test's window manager only; Robolectric makes a new one per test
        if (activity.window.decorView !in curtains.Curtains.rootViews) replay.attachToView(activity.window.decorView, activity.window)
    }

    @After
    fun tearDown() {
        replay.shutdown()
        server.stop(0)
    }

    /**
     * Polls for up to 30 seconds, advancing the main looper 100 ms each round so posted work runs,
     * then sleeping 20 ms for other threads, and fails on timeout.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Leaves out empty files and orders the rest by name, so files come back in a stable order.
     */
    private fun files() = replay.storage.storageDir.listFiles().orEmpty().filter { it.length() > 0 }.sortedBy { it.name }

    /**
     * Events in a stored file are split on NUL characters, and empty pieces are dropped before
     * unpacking.
     */
    private fun events(file: File) = file.readText().split("\u0000").filter { it.isNotEmpty() }.map(::unpack)

    private fun storedEvents() = files().flatMap(::events)

    /**
     * Fires the decor view's pre-draw listeners, as a frame would, without running a real draw.
     */
    private fun capture() {
        activity.window.decorView.viewTreeObserver.dispatchOnPreDraw()
    }

    private fun captureUntil(condition: (List<JsonObject>) -> Boolean) {
        capture()
        waitUntil { condition(storedEvents()) }
    }

    /**
     * Type 2 events are full snapshots, and type 4, checked below, is the meta event.
     */
    private fun fullSnapshots(events: List<JsonObject>) = events.filter { it["type"].asInt == 2 }

    /**
     * Incremental events (type 3) whose data source is 0 are the ones these tests treat as
     * mutations.
     */
    private fun mutations(events: List<JsonObject>) =
        events.filter { it["type"].asInt == 3 && it["data"].asJsonObject["source"].asInt == 0 }

    @Test
    fun drawingTheViewsStoresAMetaEventAndAFullSnapshot() {
        captureUntil { fullSnapshots(it).isNotEmpty() }
        val events = storedEvents()
        assertEquals(4, events[0]["type"].asInt)
        val html = fullSnapshots(events)[0]["data"].toString()
        assertTrue(html.contains("android.widget.TextView") && html.contains("android.widget.EditText"))
        assertTrue(files()[0].name.startsWith("replay-sequence-1000-"))
    }

    @Test
    fun aTapStoresTouchStartAndEnd() {
        // A touch down at x 30, y 40, and the up is a copy of it with only the action changed.
        val down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 30f, 40f, 0)
        activity.window.callback.dispatchTouchEvent(down)
        activity.window.callback.dispatchTouchEvent(MotionEvent.obtain(down).apply { action = MotionEvent.ACTION_UP })
        waitUntil { storedEvents().size >= 2 }
        val touches = storedEvents().map { it["data"].asJsonObject }.filter { it["source"].asInt == 2 }
        // Source 2 events are touches: type 7 for the down and 9 for the up, with the down's x
        // kept.
        assertEquals(listOf(7, 9), touches.map { it["type"].asInt })
        assertEquals(30, touches[0]["x"].asInt)
    }

    @Test
    fun aTextChangeStoresAnIncrementalSnapshot() {
        captureUntil { fullSnapshots(it).isNotEmpty() }
        activity.label.text = "Changed text"
        captureUntil { mutations(it).isNotEmpty() }
        val attributes = mutations(storedEvents())[0]["data"].asJsonObject["attributes"].asJsonArray
        assertTrue(attributes.size() > 0)
    }

    @Test
    fun aMaskedEditTextKeepsItsTextOutOfTheRecording() {
        captureUntil { fullSnapshots(it).isNotEmpty() }
        val before = storedEvents().size
        // The masked field's text changes and is captured, then the label changes, so a later
        // mutation exists to compare against.
        activity.secret.setText("public")
        capture()
        activity.label.text = "Changed"
        captureUntil { events -> mutations(events).any { it.toString().contains("android.widget.TextView") } }
        // only the unmasked label changed: the masked field shows the same stars for both texts
        val changed = mutations(storedEvents()).flatMap { it["data"].asJsonObject["attributes"].asJsonArray }
        assertTrue(changed.none { it.toString().contains("android.widget.EditText") })
        assertTrue(storedEvents().size > before)
        replay.flush()
        waitUntil { uploads.isNotEmpty() }
        // Neither the old nor the new text of the masked field may reach the upload body.
        assertFalse(uploads[0].contains("secret") || uploads[0].contains("public"))
    }

    @Test
    fun flushUploadsTheStoredFileOnceAndDeletesItAfterA200() {
        captureUntil { fullSnapshots(it).isNotEmpty() }
        val stored = files().map { it.name }
        replay.flush()
        // A 200 answer deletes the uploaded files, so the folder's non-empty files run out.
        waitUntil { uploads.size == 1 && files().isEmpty() }
        val body = JsonParser.parseString(uploads[0]).asJsonObject
        assertEquals(2, body["events"].asJsonArray.size())
        assertTrue(stored.none { File(replay.storage.storageDir, it).exists() })
        // With nothing left stored, a second flush sends nothing, and the 300 ms wait gives it
        // time to show that.
        replay.flush()
        Thread.sleep(300)
        assertEquals(1, uploads.size)
    }

    @Test
    fun aNewSessionIdStartsANewFullSnapshot() {
        captureUntil { fullSnapshots(it).isNotEmpty() }
        // Setting a new session id first stops tracking, and then a new full snapshot goes into a
        // file named for session 2000.
        replay.sessionId = 2000L
        waitUntil { !replay.replayState.isTracking }
        captureUntil { events -> files().any { it.name.startsWith("replay-sequence-2000-") && fullSnapshots(events(it)).isNotEmpty() } }
        // The replay property is the device id and the session id joined by a slash.
        assertEquals("device/2000", replay.getSessionReplayProperties().values.single())
    }

    @Test
    fun theStorageLimitDropsTheOldestSessionsFiles() {
        val dir = replay.storage.storageDir
        // Three 1000-byte files from sessions 10, 20 and 30 make 3000 bytes against a limit of
        // 1500.
        listOf("replay-sequence-10-0", "replay-sequence-20-1", "replay-sequence-30-2").forEach { File(dir, it).writeText("x".repeat(1000)) }
        replay.storageLimitBytes = 1500
        // The new session brings the limit into effect: dropping the oldest, session 10, leaves
        // 2000 bytes, still over, and dropping 20 leaves 1000, so 30 stays.
        replay.sessionId = 3000L
        waitUntil { !File(dir, "replay-sequence-10-0").exists() && !File(dir, "replay-sequence-20-1").exists() }
        assertTrue(File(dir, "replay-sequence-30-2").exists())
    }

    @Test
    fun thePluginTagsEventsWithTheReplayIdOfTheirSession() {
        // A separate analytics client with its own plugin, where execute copies the event's
        // session id into the replay and adds the replay id property.
        val amplitude = com.amplitude.android.Amplitude(
            com.amplitude.android.Configuration("api-key", RuntimeEnvironment.getApplication(), serverUrl = "http://127.0.0.1:${server.address.port}/events"),
        )
        val plugin = com.amplitude.android.plugins.SessionReplayPlugin(1.0)
        amplitude.add(plugin)
        val event = com.amplitude.core.events.BaseEvent().apply { eventType = "tap"; deviceId = "device"; sessionId = 4000L }
        plugin.execute(event)
        assertEquals(4000L, plugin.sessionReplay.sessionId)
        assertEquals("device/4000", event.eventProperties!!["[Amplitude] Session Replay ID"])
        plugin.teardown()
    }

    @Test
    fun anUnmaskedWebViewGetsTheRecorderAndItsPageEventsAreStored() {
        val webView = WebView(activity).also { SessionReplay.unmask(it) }
        (activity.label.parent as LinearLayout).addView(webView)
        waitUntil { webView.width > 0 }
        capture()
        // Capturing an unmasked WebView evaluates a script on it that names the bridge interface.
        waitUntil { shadowOf(webView).lastEvaluatedJavascript != null }
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("AmplitudeNativeSessionReplay"))
        // the page's recorder hands each rrweb event to the bridge
        val bridge = shadowOf(webView).getJavascriptInterface("AmplitudeNativeSessionReplay") as JsEventBridge
        // An incremental event with timestamp 7, passed as the page would pass it, must appear
        // among the stored events.
        bridge.record("""{"type":3,"timestamp":7,"data":{"source":0,"adds":[],"removes":[]}}""")
        waitUntil { storedEvents().any { it["timestamp"].asLong == 7L } }
    }

    @Test
    fun anUnmaskedTextureViewWithoutItsSurfaceYetIsRecorded() {
        // A TextureView laid out at 100 by 100 with no surface yet must still appear in a full
        // snapshot.
        val video = android.view.TextureView(activity).also { SessionReplay.unmask(it) }
        (activity.label.parent as LinearLayout).addView(video, 100, 100)
        waitUntil { video.width > 0 }
        captureUntil { events -> fullSnapshots(events).any { it.toString().contains("android.view.TextureView") } }
    }

    @Test
    fun aRefusedUploadKeepsTheFileForTheNextFlush() {
        captureUntil { fullSnapshots(it).isNotEmpty() }
        status = 500
        replay.flush()
        waitUntil { uploads.size == 1 }
        Thread.sleep(300)
        assertEquals(1, files().size)
        status = 200
        replay.flush()
        waitUntil { uploads.size == 2 && files().isEmpty() }
        // The retry after the status goes back to 200 sends the same body and then deletes the
        // file.
        assertEquals(uploads[0], uploads[1])
    }

    @Test
    fun theDailyBandwidthLimitHoldsUploadsBack() {
        captureUntil { fullSnapshots(it).isNotEmpty() }
        // uploadedBytes is set to the limit for today's date with throttling enabled, so today's
        // allowance counts as used up.
        replay.bandwidthThrottler.apply {
            enabled = true
            currentDay = BandwidthThrottler.DAY_FORMAT.format(java.util.Date())
            uploadedBytes = limit
        }
        replay.flush()
        Thread.sleep(500)
        assertTrue(uploads.isEmpty())
        assertEquals(1, files().size)
    }

    @Test
    fun aStoredRemoteConfigThatDisablesCaptureStopsRecording() {
        // A stored config with captureEnabled false, which the next session reads and which turns
        // capture off.
        replay.storage.putString(ConfigManager.STORAGE_KEY, """{"samplingConfig":{"captureEnabled":false}}""")
        replay.sessionId = 2000L // a new session fetches the config again
        waitUntil { !replay.captureEnabled }
        capture()
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
        Thread.sleep(300)
        assertTrue(files().isEmpty())
        assertTrue(replay.getSessionReplayProperties().isEmpty())
    }

    /**
     * EditTexts differ only in inputType: password, email and phone are sensitive, and URI and
     * person name are not.
     */
    @Test
    fun onlyPhonePasswordAndEmailFieldsAreSensitive() {
        fun field(type: Int) = EditText(activity).apply { inputType = type }
        val text = android.text.InputType.TYPE_CLASS_TEXT
        assertTrue(ViewSensitivity.isSensitive(field(text or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD)))
        assertTrue(ViewSensitivity.isSensitive(field(text or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)))
        assertTrue(ViewSensitivity.isSensitive(field(android.text.InputType.TYPE_CLASS_PHONE)))
        assertFalse(ViewSensitivity.isSensitive(field(text or android.text.InputType.TYPE_TEXT_VARIATION_URI)))
        assertFalse(ViewSensitivity.isSensitive(field(text or android.text.InputType.TYPE_TEXT_VARIATION_PERSON_NAME)))
    }
}
