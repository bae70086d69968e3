package app.replay

/** The slowest entries sort first. */
internal class RateComparator : Comparator<RateLimitEntry> {
    override fun compare(a: RateLimitEntry, b: RateLimitEntry): Int = b.startTime.compareTo(a.startTime)
}
