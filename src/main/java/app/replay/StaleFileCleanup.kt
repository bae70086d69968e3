/*
 * Lists the storage directory and treats every file there except the one under
 * CURRENT_FILE_URI_KEY as pending; when only that current file exists, it rotates storage to a new
 * file and stages the current one instead.
 */
package app.replay

import java.io.File
import java.io.FileNotFoundException

/**
 * Sets owner.pending to the stored files other than the one being written.
 */
@SuppressWarnings("RestrictedApi")
internal class StaleFileCleanup(
    private val owner: BaseUploader,
) {
    fun cleanup() {
        try {
            val storage = owner.storage
            val currentFile = storage.getString(PersistentStorage.CURRENT_FILE_URI_KEY)
            val stagedFiles = currentFile?.let { listOf(it) } ?: emptyList()

            // listFiles returns null when the directory can't be read, which is treated as empty.
            val allFiles = storage.storageDir.listFiles()?.map { it.name } ?: emptyList()
            val files = allFiles.filterNot { it == currentFile }

            fun getFileSize(name: String): Long {
                val file = File(storage.storageDir, name)
                if (!file.exists()) {
                    storage.logger.error(StoredDataMissingMessage(name))
                    // -1 marks a missing file; an empty existing file still counts, having size 0.
                    return -1
                }
                return file.length()
            }

            val pendingFiles =
                files.ifEmpty {
                    if (currentFile != null && getFileSize(currentFile) >= 0) {
                        // Rotating first sends later writes to a new file, so the staged one stops
                        // changing.
                        storage.createNewFileUri()
                        stagedFiles
                    } else {
                        emptyList()
                    }
                }

            owner.pending = pendingFiles
        } catch (e: FileNotFoundException) {
            e.message?.let {
                owner.logger.error(StaleFileErrorMessage(it))
            }
        }
    }
}
