/*
 * Deletes one session's stored file through the owner's persistent storage.
 */
package app.replay

internal class SessionIdCoroutineAlt(private val owner: BaseUploader, private val sessionId: String) {
    suspend operator fun invoke() {
        (owner.storage as PersistentStorage).deleteFile(sessionId)
    }
}
