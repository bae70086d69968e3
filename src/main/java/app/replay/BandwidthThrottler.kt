/*
 * Holds the daily upload tally, restored from storage at construction. enabled, currentDay and
 * uploadedBytes are public mutable state; NetworkCallback flips enabled.
 */
package app.replay

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Bytes uploaded today, kept in storage as "day|bytes", against a daily limit. Only enforced
 * while enabled (on metered networks).
 */
internal class BandwidthThrottler(val limit: Int, val storage: EventStorage, val logger: SessionReplayLogger) {
    var enabled = true
    var currentDay: String? = null
    var uploadedBytes = 0

    init {
        // Only a record that splits into exactly two parts is used. A non-numeric count becomes 0,
        // and any other shape leaves currentDay null and the count at zero.
        storage.getUploadHistory()?.split("|")?.takeIf { it.size == 2 }?.let {
            currentDay = it[0]
            uploadedBytes = it[1].toIntOrNull() ?: 0
        }
    }

    companion object {
        /**
         * Day keys use the US locale, so the digits stay ASCII whatever the device locale is.
         */
        val DAY_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    }
}
