/*
 * Log text supplier that serializes the meta event with the replay's Gson instance and embeds the
 * JSON.
 */
package app.replay

import com.amplitude.android.sessionreplay.SessionReplay

internal class MetaEventLog(
  val replay: SessionReplay,
  val event: MetaEvent
) : Function0<String> {
  /**
   * The event is serialized to JSON on each call, not at construction.
   */
  override fun invoke(): String {
    return "Created meta event ${replay.gson.toJson(event)}"
  }
}
