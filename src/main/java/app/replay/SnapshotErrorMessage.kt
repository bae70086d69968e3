/*
 * Lazily builds a snapshot processing error message from the cause's string form.
 */
package app.replay

internal class SnapshotErrorMessage(private val cause: Throwable) : () -> String {
    override fun invoke(): String = "Error processing snapshot: $cause"
}
