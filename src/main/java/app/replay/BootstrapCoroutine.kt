/*
 * Points the shared TimingStats logger at the replay's logger first, then runs
 * StorageLimitEnforcer once for this replay.
 */
package app.replay

import com.amplitude.android.sessionreplay.SessionReplay

/** Runs once after construction: timing logs go to the replay's logger, old storage is trimmed. */
internal class BootstrapCoroutine(private val replay: SessionReplay) {
    suspend fun run() {
        TimingStats.logger = replay.sessionReplayLogger
        StorageLimitEnforcer(replay).run()
    }
}
