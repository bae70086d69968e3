package app.replay

import com.amplitude.android.sessionreplay.SessionReplay

/**
 * Forwards captured event batches to [SessionReplay.storeEventsForSessionInBackgroundQueue].
 * */
internal class StoreEventsAdapter(private val replay: SessionReplay) : (List<MessageData>) -> Unit {
    /**
     * Passes the batch through unchanged, so it can stand in wherever a (List<MessageData>) -> Unit is
     * expected.
     */
    override fun invoke(events: List<MessageData>) {
        replay.storeEventsForSessionInBackgroundQueue(events)
    }
}
