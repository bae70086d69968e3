/*
 * Schedules at most one delayed flush per uploader. The pending flag blocks a second call while a
 * delay is running.
 */
package app.replay

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class FlushLoop(val recorder: BaseUploader) {
    suspend fun run(scope: CoroutineScope) {
        if (!scope.isActive) return
        val uploader = recorder
        // A second call made during the delay sees flushPending as true and returns at once.
        if (uploader.isStarted && !uploader.flushPending) {
            uploader.flushPending = true
            val delayMillis = uploader.flushDelayMillis
            delay(delayMillis)
            // trySend does not suspend, and the flag is cleared after the message is queued.
            recorder.eventChannel.trySend(WriteQueueMessage(MessageType.FLUSH, null))
            recorder.flushPending = false
        }
    }
}
