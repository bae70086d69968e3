/*
 * Collects per-node-name draw timing statistics over a snapshot tree, and only does so while debug
 * logging is enabled. Entries are keyed by a name that may be null, so every unnamed node shares
 * one entry. The map is never cleared by this code.
 */
package app.replay

import java.util.LinkedHashMap
import com.amplitude.common.Logger

internal object TimingStats {
    var captureCount: Int = 0
    var processedCount: Int = 0
    var totalCaptureMs: Float = 0.0f
    var logger: SessionReplayLogger? = null
    val statsByName = LinkedHashMap<String?, TimingEntry>()

    fun recordTimings(node: SnapshotNode) {
        val logger = logger
        // If the logger is missing or not at debug level, the whole subtree is skipped and nothing
        // is recorded.
        if (logger != null && logger.isEnabled(Logger.LogMode.DEBUG)) {
            val name = node.nodeName()
            val duration = node.transientProps().duration
            if (statsByName.containsKey(name)) {
                val stats = statsByName[name]!!
                // totalMs sums durations per name and maxMs keeps the largest, e.g. 3 then
                // 5 gives 8 and 5.
                stats.totalMs += duration
                if (duration > stats.maxMs) {
                    stats.maxMs = duration
                }
                stats.count++
            } else {
                // The first time a name is seen, its duration becomes both the starting sum and
                // the starting maximum.
                statsByName[name] = TimingEntry(name, duration, duration)
            }
            // Recursion is depth-first, so child nodes are counted after their parent.
            node.children().forEach { recordTimings(it) }
        }
    }
}
