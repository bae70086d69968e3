package app.replay

import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.config.SessionReplayConfig

/**
 * Forwards both configs to the receiver's handler, unchanged and in the same argument order.
 */
internal class ConfigChangedHandlerRef(receiver: SessionReplay) : Function2<SessionReplayConfig, SessionReplayConfig, Unit> {
    @JvmField val receiver: SessionReplay

    init {
        this.receiver = receiver
    }


    override fun invoke(p1: SessionReplayConfig, p2: SessionReplayConfig) {
        receiver.onConfigChangedHandler(p1, p2)
    }


}
