/*
 * Lazily builds a log message from a file-write error's message text.
 */
package app.replay

class FileWriteErrorLog(private val error: Throwable) : () -> Any? {
    override fun invoke(): Any? = "Error writing to file: ${error.message}"
}
