/*
 * Log text supplier with fixed text for a failed read of a response body.
 */
package app.replay

internal class ReadErrorMessage : () -> String {
    override fun invoke(): String = "Error reading response body"
}
