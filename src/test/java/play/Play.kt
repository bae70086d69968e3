/*
 * Reads its whole script from system properties and plays it in a fixed order. Before
 * AppHost.start() it starts the optional app-server and viewer servers and writes their addresses
 * and any setting.* values into the app's storage, so the app reads them as it starts. It then
 * dispatches each call line to AppHost, waits for the app to settle, prints the transcript and
 * stops every server it started.
 */
package play

import appserver.AppServer
import com.galvetia.bizmob.core.manager.BMCManager
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import viewer.ViewerServer
import java.io.File

/**
 * The start command: starts the app in its host and plays the page's part. Each call in the
 * system property "calls" (JSON lines, one call a line, as the page passes them to
 * `window.BMCManager.execPluginWithJSB`) goes to the bridge; a line such as
 * `Android.permissionGranted()` calls the native object that the app gave the page instead, and
 * `back` is the device's back key. What the native side did is printed. With the system property "appserver" (a data folder), the
 * app-server stand-in runs on a loopback port and the app's settings point at it; each property
 * "setting.NAME" sets the app's setting NAME (e.g. -Dsetting.serviceType=1). With the system
 * property "monitoring" (a data folder), the monitoring stand-in runs on the port that the app's
 * monitoring SDK calls, and what its collector receives is printed too.
 * A line `touch N` is the user's touch with N fingers on the screen in front, `click NAME` a tap on
 * its view with the id NAME or on the item NAME of its dialog's list. With the system property
 * "viewer" (a remote call, or empty), the viewer stand-in runs on a loopback port, the app's viewer
 * setting points at it, and what it receives is printed too.
 */
@RunWith(RobolectricTestRunner::class)
class Play {
    companion object {
        /** The monitoring SDK asks for its setting as the app is created, before the test runs. */
        @BeforeClass
        @JvmStatic
        fun startMonitoring() {
            System.getProperty("monitoring")?.let { AppHost.startMonitoring(File(it)) }
        }
    }

    @Test
    fun run() {
        val server = System.getProperty("appserver")?.let { AppServer(File(it)).start() }
        // The server's host and port replace the app's serverIp and serverPort, and getStorage()
        // must be non-null here or !! throws.
        server?.let { BMCManager.getStorage()!!.apply { serverIp = it.host; serverPort = it.port.toString() } }
        // For example, -Dsetting.serviceType=1 stores the string "1" under serviceType.
        System.getProperties().stringPropertyNames().filter { it.startsWith("setting.") }
            .forEach { BMCManager.getStorage()!!.putString(it.removePrefix("setting."), System.getProperty(it)) }
        val viewer = System.getProperty("viewer")?.let { ViewerServer(it, AppHost::record).start() }
        viewer?.let { BMCManager.getStorage()!!.putString("bizMOBViewerUrl", it.url) }
        AppHost.start()
        // Lines are trimmed and blank ones dropped, and the first matching prefix decides the
        // action: "touch 2" calls touch(2), while "touch x" makes toInt throw
        // NumberFormatException.
        System.getProperty("calls", "").lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            when {
                it.startsWith("{") -> AppHost.call(it)
                it == "back" -> AppHost.back()
                it.startsWith("touch ") -> AppHost.touch(it.removePrefix("touch ").trim().toInt())
                it.startsWith("click ") -> AppHost.click(it.removePrefix("click ").trim())
                else -> AppHost.callInterface(it)
            }
        }
        // Posted work from the last call has to run before the transcript is printed, or its
        // entries would be missing.
        AppHost.settle()
        println(AppHost.transcript.joinToString("\n"))
        // Stopped only after printing, so everything they received is already recorded.
        server?.stop()
        viewer?.stop()
        AppHost.monitoring?.stop()
    }
}
