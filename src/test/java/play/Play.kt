package play

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command: starts the app in its host and plays the page's part. Each call in the
 * system property "calls" (JSON lines, one call a line, as the page passes them to
 * `window.BMCManager.execPluginWithJSB`) goes to the bridge; a line such as
 * `Android.permissionGranted()` calls the native object that the app gave the page instead. What
 * the native side did is printed.
 */
@RunWith(RobolectricTestRunner::class)
class Play {
    @Test
    fun run() {
        AppHost.start()
        System.getProperty("calls", "").lines().filter { it.isNotBlank() }.forEach {
            if (it.trim().startsWith("{")) AppHost.call(it.trim()) else AppHost.callInterface(it)
        }
        AppHost.settle()
        println(AppHost.transcript.joinToString("\n"))
    }
}
