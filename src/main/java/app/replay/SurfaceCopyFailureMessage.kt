/*
 * Builds on demand the log text for a failed surface-view copy, including the error code.
 */
package app.replay

internal class SurfaceCopyFailureMessage(private val errorCode: Int) : () -> String {
    override fun invoke(): String = "Failed to copy surface view to bitmap: $errorCode"
}
