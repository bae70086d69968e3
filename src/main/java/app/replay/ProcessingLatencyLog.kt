/*
 * Lazy log message that reports the processing latency in milliseconds.
 */
package app.replay

class ProcessingLatencyLog(val latencyMs: Long) : () -> Any? {
    override fun invoke(): String {
        return "Processing latency: $latencyMs ms"
    }
}
