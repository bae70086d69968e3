/*
 * Binds an owner and a file name so that the deletion can run later as a suspending call.
 */
package app.replay

internal class UploadedFileRemover(private val owner: BaseUploader, private val fileName: String) {
    /**
     * Deletes the uploaded file from the uploader's storage.
     */
    suspend operator fun invoke() {
        owner.storage.deleteFile(fileName)
    }
}
