/*
 * Log text supplier that counts the uploader's pending list at the moment it is invoked.
 */
package app.replay

internal class PendingUploadMessage(private val uploader: BaseUploader) : () -> String {
    override fun invoke(): String = "Upload of ${uploader.pending.size} files still pending, skipping this flush"
}
