/*
 * Callable object that passes an old and new session replay config pair, unchanged and in that
 * order, to the replay's change handler.
 */
package app.replay

import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.config.SessionReplayConfig

internal class ConfigChangeReference(
  val receiver: SessionReplay
) : Function2<SessionReplayConfig, SessionReplayConfig, Unit> {
  override fun invoke(oldValue: SessionReplayConfig, newValue: SessionReplayConfig) {
    receiver.onConfigChangedHandler(oldValue, newValue)
  }
}
