/*
 * Lays out an activity on a 400×700 dp xhdpi screen and checks WindowMetricsHelper's bounds in
 * pixels. It also checks that its compat insets give the same top system-bar inset as the
 * platform's window metrics.
 */
package display

import android.app.Activity
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
class WindowMetricsHelperTest {
    @Test
    fun givesTheWholeWindowAndItsInsets() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bounds = WindowMetricsHelper.getCurrentBounds(activity)
        // xhdpi is 2 px per dp, so 400 dp gives 800 px and 700 dp gives 1400 px.
        assertEquals(800, bounds.width())
        assertEquals(1400, bounds.height())
        val platform = activity.windowManager.currentWindowMetrics.windowInsets
        val insets = WindowMetricsHelper.getWindowInsets(activity)
        assertEquals(platform.getInsets(android.view.WindowInsets.Type.systemBars()).top,
            insets.getInsets(WindowInsetsCompat.Type.systemBars()).top)
    }
}
