/*
 * Lazily builds a connection error message from the cause's string form.
 */
package app.replay

internal class ConnectionErrorMessage(private val cause: Throwable) : () -> String {
    override fun invoke(): String = "Connection Error: $cause"
}
