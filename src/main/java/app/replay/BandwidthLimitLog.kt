/*
 * Builds, only when invoked, the log message saying the throttler's byte limit was hit, with
 * today's uploaded byte total.
 */
package app.replay

internal class BandwidthLimitLog(private val usage: BandwidthThrottler) : () -> String {
    override fun invoke(): String {
        return "Bandwidth limit of ${usage.limit} bytes reached, " +
                "already sent ${usage.uploadedBytes} today"
    }
}
