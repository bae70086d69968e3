/*
 * Compares b to a, which reverses totalMs order: totals 40 and 90 sort as 90, then 40.
 */
package app.replay

/** The slowest entries sort first. */
internal class RateComparator : Comparator<TimingEntry> {
    override fun compare(a: TimingEntry, b: TimingEntry): Int = b.totalMs.compareTo(a.totalMs)
}
