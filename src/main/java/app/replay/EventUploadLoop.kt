/*
 * Consumes upload signals and, when no upload is underway, loads pending storage ids on the
 * storage IO dispatcher, then uploads each id in turn. Signals that arrive while the uploader's
 * pending list is non-empty are dropped. The pending list is the state this loop shares with the
 * uploader: loadPending fills it, uploadIds walks it, and uploadIds always resets it to empty,
 * even after an error, so the next signal can start a fresh pass.
 */
package app.replay

import java.util.Date
import kotlinx.coroutines.withContext

internal class EventUploadLoop(private val uploader: BaseUploader) {
    suspend fun run() {
        for (signal in uploader.uploadChannel) {
            // an upload is still in progress, skip this signal
            if (uploader.pending.isNotEmpty()) {
                uploader.logger.info(PendingUploadMessage(uploader))
                continue
            }
            withContext(uploader.runner.storageIODispatcher) {
                uploader.loadPending()
            }
            uploadIds()
        }
        // Reached only after the upload channel has closed, so no later signal can be received.
        uploader.logger.delegate?.info("Reached end of upload channel, may not upload again")
    }

    private suspend fun uploadIds() {
        if (uploader.pending.isEmpty()) {
            uploader.logger.delegate?.info("No data to upload. Skipping.")
            return
        }

        try {
            for (id in uploader.pending) {
                // A null read is treated as an empty block, which is deleted before moving on to
                // the next id.
                val data = uploader.storage.readLines(id)
                if (data == null) {
                    uploader.logger.delegate?.warn("Empty data block. Skipping.")
                    withContext(uploader.runner.storageIODispatcher) {
                        uploader.deleteStoredData(id)
                    }
                    continue
                }

                // stop once today's upload limit has been reached
                val limiter = uploader.throttler
                if (limiter != null) {
                    // Int.MAX_VALUE means no limit. The cap applies only when the throttler's
                    // recorded day is today, so 5000 bytes uploaded today against a 4000 limit
                    // stops this pass.
                    if (limiter.enabled && limiter.limit != Int.MAX_VALUE) {
                        val today = BandwidthThrottler.DAY_FORMAT.format(Date())
                        if (limiter.currentDay == today && limiter.uploadedBytes >= limiter.limit) {
                            limiter.logger.debug(BandwidthLimitLog(limiter))
                            uploader.logger.error(UploadThrottledMessage)
                            break
                        }
                    }
                }

                val response = uploader.upload(ArrayList<Any>(data), id)
                uploader.handleResponse(response, id)
            }
        } catch (e: Throwable) {
            uploader.logger.error("Error when uploading data from pipeline. Error: ${e.message}")
        } finally {
            // Clearing the list here, even after an exception or a throttled break, lets the next
            // signal load pending work again.
            uploader.pending = emptyList()
        }
    }
}
