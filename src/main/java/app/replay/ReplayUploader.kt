/*
 * Uploads one batch of replay data items for a session, then deletes or keeps its file depending
 * on the response. upload returns a 200 response without sending anything when capture is
 * disabled, the session is opted out or the sampler rejects the session id. Otherwise it gathers
 * diagnostics, optionally logs the payload, sends through the replay's server object and adds the
 * bytes sent to the throttler's daily total. A skip response also carries status 200, which
 * handleResponse treats like a successful send and removes the file on the storage IO dispatcher.
 */
package app.replay

import com.amplitude.android.sessionreplay.Diagnostics
import com.amplitude.android.sessionreplay.SessionReplay
import java.util.Date
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.log

internal class ReplayUploader(private val replay: SessionReplay, storage: EventStorage, runner: ReplayCoroutineRunner, logger: SessionReplayLogger, throttler: BandwidthThrottler) : BaseUploader(storage, runner, logger, throttler) {
    override fun upload(dataItems: ArrayList<Any>, uri: String): HttpResponse {
        val response: HttpResponse
        val diagnostics: String

        if (!replay.captureEnabled) {
            return HttpResponse(200, "Session replay is disabled")
        }

        if (replay.optOut) {
            return HttpResponse(200, "Session is opted out")
        }

        // The uri must end in "-<sessionId>-<sequence>": "abc-5000-3" gives 5000 and 3. Fewer
        // parts or non-numbers throw.
        val parts = uri.split("-")
        val sessionId = parts[parts.size - 2].toLong()
        val sequence = parts[parts.size - 1].toInt()

        if (!replay.sampler.shouldSample(sessionId)) {
            return HttpResponse(200, "Session not in sample")
        }

        // Diagnostics are serialized and cleared in one call. A failure is logged, and an empty
        // string is sent in its place.
        diagnostics = try {
            Diagnostics.toJsonAndClear(replay.gson)
        } catch (e: Throwable) {
            replay.sessionReplayLogger.logError(e, DiagnosticsSerializeError(e))
            ""
        }

        replay.sessionReplayLogger.logLazy(UploadLogMessage(dataItems))

        // Payload logging needs both the internal option and a non-null logger.
        if (replay.internalOptions.logPayloads) {
            replay.logger?.let { payloadLogger ->
                val message = replay.prettyGson.toJson(dataItems)
                payloadLogger.log(message)
            }
        }

        response = replay.sessionReplayServer.buildRequest(replay.getServerUrl(replay.serverZone), replay.apiKey, replay.deviceId, sessionId, sequence, dataItems, diagnostics, replay.context.packageName, replay.library, replay.sampleRate)

        // Sum the bytes sent per day and persist the running total
        val throttler = replay.bandwidthThrottler
        val bytesSent = response.bytesSent
        // Counts only when throttling is enabled and bytes were written. Example: 300 bytes on the
        // stored day are added to the total, while the first upload on a new day resets the total
        // to 300 and stores the new day.
        if (throttler.enabled && bytesSent != 0) {
            val today = BandwidthThrottler.DAY_FORMAT.format(Date())
            if (throttler.currentDay == today) {
                throttler.uploadedBytes += bytesSent
            } else {
                throttler.uploadedBytes = bytesSent
                throttler.currentDay = today
            }
            // Stored in the form "<day>|<bytes>" under the key upload-history.
            throttler.storage.putString("upload-history", "$today|${throttler.uploadedBytes}")
        }

        replay.sessionReplayLogger.logLazy(UploadResultLog(dataItems, response))
        return response
    }

    override suspend fun handleResponse(response: HttpResponse, fileName: String) {
        // Any other status, including other 2xx codes, keeps the file for a later attempt.
        if (response.statusCode == 200) {
            // withContext waits for the deletion to finish before returning.
            withContext(runner.storageIODispatcher) { UploadedFileRemover(this@ReplayUploader, fileName)() }
        } else {
            logger.log("Error response: ${response.statusCode}. Keeping data block for next upload attempt.")
        }
    }
}
