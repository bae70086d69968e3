/*
 * Lazy log message that reports how long a snapshot took.
 */
package app.replay

class SnapshotDurationLog(val durationMs: Long) : () -> Any? {
    override fun invoke(): String {
        return "snapshot complete ($durationMs ms)"
    }
}
