/*
 * Log text supplier embedding the given error message in a storage-listing failure.
 */
package app.replay

internal class StaleFileErrorMessage(private val message: String) : () -> String {
    override fun invoke(): String = "Error listing stored files: $message"
}
