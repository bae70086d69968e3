/*
 * Per-key timing tally. maxMs and totalMs are mutable so that later samples can update them.
 */
package app.replay

internal class TimingEntry(
    val key: String,
    var maxMs: Long,
    var totalMs: Long,
) {
    /**
     * A new entry already counts one occurrence.
     */
    var count: Int = 1
}
