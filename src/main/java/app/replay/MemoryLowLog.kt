/*
 * Log text supplier. The session id is read when invoked and names the session dropped for low
 * memory.
 */
package app.replay

import com.amplitude.android.sessionreplay.SessionReplay

internal class MemoryLowLog(private val replay: SessionReplay) : () -> String {
    override fun invoke(): String = "Opting session(${replay.sessionId}) out of recording due to low memory."
}
