package app.replay

internal class RateLimitEntry(
    val key: String,
    var lastUpdate: Long,
    var startTime: Long,
) {
    /**
     * A new entry already counts one occurrence.
     */
    var count: Int = 1
}
