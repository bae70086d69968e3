/*
 * Stops replay tracking: clears storage first, then turns off the tracking flag under the replay
 * state's lock.
 */
package app.replay

import com.amplitude.android.sessionreplay.SessionReplay

class StopReplayAction(
    private val replay: SessionReplay,
) {
    fun stop() {
        replay.storage.clear()
        synchronized(replay.replayState) {
            replay.replayState.isTracking = false
        }
    }
}
