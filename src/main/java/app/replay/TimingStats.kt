package app.replay

import java.util.LinkedHashMap
import com.amplitude.common.Logger

internal object TimingStats {
    var nodeCount: Int = 0
    var maxDepth: Int = 0
    var scale: Float = 0.0f
    var logger: SessionReplayLogger? = null
    val statsByName = LinkedHashMap<String?, RateLimitEntry>()

    fun recordTimings(node: SnapshotNode) {
        val logger = logger
        // Stats, including the recursion into children, run only when the logger accepts DEBUG.
        if (logger != null && logger.isEnabled(Logger.LogMode.DEBUG)) {
            val name = node.nodeName()
            val duration = node.transientProps().duration
            if (statsByName.containsKey(name)) {
                val stats = statsByName[name]!!
                // startTime sums durations per name and lastUpdate keeps the largest, e.g. 3 then
                // 5 gives 8 and 5.
                stats.startTime += duration
                if (duration > stats.lastUpdate) {
                    stats.lastUpdate = duration
                }
                stats.count++
            } else {
                statsByName[name] = RateLimitEntry(name, duration, duration)
            }
            node.children().forEach { recordTimings(it) }
        }
    }
}
