/*
 * Builds a log line from a result's failure message, or null on success, plus the timestamp.
 */
package app.replay


internal class SnapshotMessage(private val outcome: Result<*>, private val timestamp: Long) : () -> String {
    override fun invoke() = "snapshot ${outcome.exceptionOrNull()?.message} @ $timestamp ms"
}
