/*
 * Lazy log message that includes only the message of a Compose draw exception.
 */
package app.replay

class ComposeDrawErrorLog(val exception: Exception) : () -> Any? {
    override fun invoke(): String {
        return "Compose draw error: ${exception.message}"
    }
}
