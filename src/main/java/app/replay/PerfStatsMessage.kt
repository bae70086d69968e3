package app.replay

/**
 * The log text is built only when invoked, from the rate-limit entry and elapsed milliseconds.
 */
internal class PerfStatsMessage(val stats: RateLimitEntry, val elapsedMs: Long) : () -> Any {
    override fun invoke(): Any =
        "===== ${stats.key} - ${stats.startTime}ms - $elapsedMs" +
                "ms - ${stats.lastUpdate}ms " +
                "- ${stats.count} snapshots"
}
