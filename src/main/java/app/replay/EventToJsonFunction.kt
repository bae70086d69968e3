/*
 * Passes message data to the receiver's eventToJson and returns its JSON string, so it fits
 * anywhere a (MessageData) -> String is expected.
 */
package app.replay

import com.amplitude.android.sessionreplay.SessionReplay

// Bound reference to SessionReplay.eventToJson
internal class EventToJsonFunction(private val receiver: SessionReplay) : (MessageData) -> String {
    override fun invoke(p1: MessageData): String {
        return receiver.eventToJson(p1)
    }
}
