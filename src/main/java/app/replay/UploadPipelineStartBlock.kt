/*
 * Consumes eventChannel until the channel is closed. WRITE stores its data when present and then
 * launches a FlushLoop on the runner's scope; FLUSH posts to uploadChannel.
 */
package app.replay

import kotlinx.coroutines.launch

/** Writes queued events to storage and passes flush requests on to the upload loop. */
internal class UploadPipelineStartBlock(private val uploader: BaseUploader) {
    suspend fun run() {
        for (message in uploader.eventChannel) {
            when (message.type) {
                MessageType.WRITE -> {
                    message.data?.let { uploader.storage.writeEvents(it) }
                    // A new FlushLoop is launched after every WRITE, even one with null data.
                    uploader.runner.scope.launch { FlushLoop(uploader).run(this) }
                }
                MessageType.FLUSH -> uploader.uploadChannel.trySend(Unit)
            }
        }
    }
}
