/*
 * Lazily builds a file write error message; a null throwable message prints as null.
 */
package app.replay

internal class  FileWriteErrorMessage(private val throwable: Throwable) : () -> String {
    override fun invoke() = "Error writing data to file: ${throwable.message}"
}
