package app.replay

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

internal class EventQueue(
    coroutineScope: CoroutineScope,
    val logger: SessionReplayLogger,
) {

    // Holds at most one pending event; further ones are dropped while it is full
    val channel = Channel<() -> Unit>(capacity = 1, onBufferOverflow = BufferOverflow.DROP_LATEST)

    /**
     * The drainer runs on the main thread, where views may be read, inside the given scope, so
     * cancelling that scope stops it.
     */
    init {
        coroutineScope.launch(Dispatchers.Main) {
            ActionQueueDrainer(this@EventQueue).run()
        }
    }
}
