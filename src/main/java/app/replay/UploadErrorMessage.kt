/*
 * Builds on demand the upload-failure log text, embedding the error's string form.
 */
package app.replay

internal class UploadErrorMessage(private val error: Throwable): () -> String {
    override fun invoke(): String = "Error uploading events to server: $error"
}
