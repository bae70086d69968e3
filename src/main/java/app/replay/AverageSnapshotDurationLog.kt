/*
 * Log text supplier for the mean snapshot capture time over all captures counted in TimingStats.
 */
package app.replay

internal object AverageSnapshotDurationLog : Function0<String> {
  override fun invoke(): String {
    // The average is computed when the message is built, from the shared TimingStats totals.
    return "===== Average snapshot duration: ${TimingStats.totalCaptureMs / TimingStats.captureCount}ms ====="
  }
}
