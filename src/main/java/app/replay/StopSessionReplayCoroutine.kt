/*
 * Holds startMutex and, only if replay is started, detaches listeners and flushes before clearing
 * isStarted; otherwise does nothing.
 */
package app.replay

import com.amplitude.android.sessionreplay.SessionReplay
import kotlinx.coroutines.sync.withLock

internal suspend fun SessionReplay.stopSessionReplay() = startMutex.withLock {
    if (isStarted) {
        sessionReplayLogger.delegate?.debug("stopping...")
        detachAllListeners()
        flush()
        isStarted = false
    }
}
