package app.replay

internal class SessionIdCoroutine(private val owner: BaseUploader, private val sessionId: String) {
    /**
     * Deletes the session's file; the cast throws unless storage is a PersistentStorage.
     */
    suspend operator fun invoke() {
        (owner.storage as PersistentStorage).deleteFile(sessionId)
    }
}
