/*
 * Log text supplier for a snapshot skipped because processing lagged; the latency is inserted as
 * given.
 */
package app.replay

internal class LatencySkipLog(val latencyMs: Long) : Function0<String> {
  override fun invoke(): String {
    // The 500 threshold is fixed text in the message.
    return "Skipping snapshot processing since processing latency ($latencyMs) > (500)"
  }
}
