/*
 * Writes messages to logcat under one tag while the volatile switch is on, DEBUG through Log.d and
 * ERROR through Log.e, and drops them otherwise.
 */
package util

import analytics.LogLevel
import android.util.Log

/**
 * The SDK's logcat output, on only when initialize is called with logcat set to true.
 */
object Logger {
    private const val TAG = "EumSdk"

    @Volatile
    private var enabled = false

    fun setEnabled(enable: Boolean) {
        enabled = enable
    }

    fun log(message: String, level: LogLevel) {
        if (!enabled) return
        when (level) {
            LogLevel.DEBUG -> Log.d(TAG, message)
            LogLevel.ERROR -> Log.e(TAG, message)
        }
    }
}
