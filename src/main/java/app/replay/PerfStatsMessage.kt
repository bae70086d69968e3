package app.replay

/**
 * The log text is built only when invoked, from a timing entry and its average milliseconds.
 */
internal class PerfStatsMessage(val stats: TimingEntry, val averageMs: Long) : () -> Any {
    override fun invoke(): Any =
        "===== ${stats.key} - ${stats.totalMs}ms - $averageMs" +
                "ms - ${stats.maxMs}ms " +
                "- ${stats.count} snapshots"
}
