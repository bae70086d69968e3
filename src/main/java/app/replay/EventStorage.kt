/*
 * Extends PersistentStorage with a sequence counter that is read once at construction from the
 * stored string. A missing or non-numeric value starts the counter at 0.
 */
package app.replay

import android.content.Context
import com.amplitude.android.sessionreplay.SessionReplay

/**
 * The replay's event files: one sequence of files per session, numbered across sessions.
 */
class EventStorage(val session: SessionReplay, context: Context, logger: SessionReplayLogger) :
    PersistentStorage(context, logger = logger) {
    val sequenceKey = "replay-sequence-number"
    var sequence: Int = getString(sequenceKey)?.toIntOrNull() ?: 0

    /** Starts a new file, so later events are stored under the current session id. */
    fun clear() {
        createNewFileUri()
    }
}
