/*
 * Base for uploaders. Subclasses perform the HTTP send and handle its response, while this class
 * owns the two channels, the list of pending file names and the running flags that the pipeline
 * reads.
 */
package app.replay

import kotlinx.coroutines.channels.Channel

/**
 * Events to write and flush requests arrive on eventChannel; a flush signal on uploadChannel makes
 * EventUploadLoop send every stored file that isn't being written.
 */
internal abstract class BaseUploader(
    val storage: EventStorage,
    val runner: ReplayCoroutineRunner,
    val logger: SessionReplayLogger,
    val throttler: BandwidthThrottler?,
) {
    /**
     * UNLIMITED capacity means send never suspends and trySend never fails for lack of space, so
     * producers are not held up by a slow writer.
     */
    val eventChannel = Channel<WriteQueueMessage>(Channel.UNLIMITED)
    val uploadChannel = Channel<Unit>(Channel.UNLIMITED)
    var pending: List<String> = emptyList()
    var isRunning = false
    val isStarted get() = isRunning
    var flushPending = false
    val flushDelayMillis = 30_000L

    fun loadPending() = StaleFileCleanup(this).cleanup()

    fun deleteStoredData(id: String) = storage.deleteFile(id)

    abstract fun upload(dataItems: ArrayList<Any>, uri: String): HttpResponse

    abstract suspend fun handleResponse(response: HttpResponse, fileName: String)
}
