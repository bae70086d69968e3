package app.replay

/**
 * The message is formatted from the current usage values on each call.
 */
internal class BandwidthLimitLog(private val usage: BandwidthUsage) : () -> String {
    override fun invoke(): String {
        return "Bandwidth limit of ${usage.sessionLimit} bytes reached, " +
                "already sent ${usage.sentToday} today"
    }
}
