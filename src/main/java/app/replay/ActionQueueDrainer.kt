/*
 * Runs each action received from the owner's channel in order, one at a time, until the channel
 * closes, pausing after each action that succeeds.
 */
package app.replay

import com.amplitude.android.sessionreplay.SessionReplay
import kotlinx.coroutines.delay

internal class ActionQueueDrainer(private val owner: EventQueue) {
    suspend fun run() {
        for (action in this.owner.channel) {
            try {
                action.invoke()
                // pause between queued actions
                delay(SessionReplay.DEBOUNCER_DELAY_MS)
            } catch (e: Throwable) {
                // A throwing action is logged and skips the pause, so the next queued action runs
                // immediately.
                this.owner.logger.error(e, ActionQueueErrorMessage)
            }
        }
    }
}
