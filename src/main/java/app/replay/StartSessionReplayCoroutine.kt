/*
 * Starts session replay at most once. Under startMutex it checks isStarted, attaches all
 * listeners, then sets the flag, so overlapping run calls cannot attach the listeners twice.
 */
package app.replay

import com.amplitude.android.sessionreplay.SessionReplay
import kotlinx.coroutines.sync.withLock

internal class StartSessionReplayCoroutine(private val sessionReplay: SessionReplay) {
    suspend fun run() {
        sessionReplay.startMutex.withLock {
            if (sessionReplay.isStarted) {
                return
            }

            sessionReplay.sessionReplayLogger.delegate?.debug("starting...")
            sessionReplay.attachAllListeners()
            sessionReplay.isStarted = true
        }
    }
}
