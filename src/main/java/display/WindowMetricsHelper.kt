/*
 * Reads the current window's metrics from the WindowManager on API 30 and above, returning either
 * the window bounds as a Rect or the window's insets wrapped as WindowInsetsCompat. Each call
 * queries the metrics afresh and nothing is stored between calls.
 */
package display

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.core.view.WindowInsetsCompat

object WindowMetricsHelper {
    @RequiresApi(Build.VERSION_CODES.R)
    fun getCurrentBounds(context: Context): Rect {
        // Throws a NullPointerException if the context yields no WindowManager.
        val windowManager = context.getSystemService(WindowManager::class.java)!!
        val windowMetrics = windowManager.currentWindowMetrics
        return windowMetrics.bounds

    }
    @RequiresApi(Build.VERSION_CODES.R)
    fun getWindowInsets(context: Context): WindowInsetsCompat {
        // Get the current WindowMetrics
        val windowManager = context.getSystemService(WindowManager::class.java)!!
        val windowMetrics = windowManager.currentWindowMetrics
        // Get the platform insets of the current window
        val windowInsets = windowMetrics.windowInsets
        // Convert the platform insets to WindowInsetsCompat
        return WindowInsetsCompat.toWindowInsetsCompat(windowInsets)
    }
}
