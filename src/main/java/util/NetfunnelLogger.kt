/*
 * Writes WARN messages with Log.w and every other level with Log.d, under the Quavifen tag, only
 * while printLog is true.
 */
package util

import android.util.Log
import app.keys.LogLevel

/** The queue client's log; it writes only when the configuration asks for printLog. */
object NetfunnelLogger {
    var printLog = false

    fun log(message: String, level: LogLevel) {
        if (!printLog) return
        if (level == LogLevel.WARN) Log.w("Quavifen", message) else Log.d("Quavifen", message)
    }
}
