/*
 * Operations an event store provides: reading upload history, writing events, deleting files and
 * creating new file URIs.
 */
package app.replay

interface StorageContract {
    fun getUploadHistory(): String?
    fun writeEvents(data: Any)
    fun deleteFile(uri: String): Boolean
    fun createNewFileUri(): String
}
