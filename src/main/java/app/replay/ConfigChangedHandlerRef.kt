/*
 * Adapts the session replay's config-change handler to a two-argument function, passing the old
 * and new configs through to the held receiver unchanged.
 */
package app.replay

import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.config.SessionReplayConfig

internal class ConfigChangedHandlerRef(@JvmField val receiver: SessionReplay) : Function2<SessionReplayConfig, SessionReplayConfig, Unit> {
    override fun invoke(oldConfig: SessionReplayConfig, newConfig: SessionReplayConfig) {
        receiver.onConfigChangedHandler(oldConfig, newConfig)
    }
}
