/*
 * Lazily builds a log message naming a lifecycle-callback registration error.
 */
package app.replay

class ActivityCallbackErrorLog(private val error: Throwable) : () -> Any? {
    override fun invoke(): Any? = "Error registering activity lifecycle callbacks: $error"
}
