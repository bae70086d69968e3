/*
 * Turns throttling off when a network becomes available and back on when it is lost, by flipping
 * the shared bandwidthThrottler.enabled flag.
 */
package app.replay

import com.amplitude.android.sessionreplay.SessionReplay

/** Throttles uploads while the network is metered. */
internal class NetworkCallback(private val replay: SessionReplay) {
    fun onNetworkAvailable() {
        replay.bandwidthThrottler.enabled = false
    }

    fun onNetworkUnavailable() {
        replay.bandwidthThrottler.enabled = true
    }
}
