/*
 * Log text supplier used when recording has been stopped for a session.
 */
package app.replay

import com.amplitude.android.sessionreplay.SessionReplay

internal class RecordingStoppedLog(private val replay: SessionReplay) : () -> String {
    /**
     * sessionId is read each time the message is built, not when this object is created.
     */
    override fun invoke(): String = "Opting session(${replay.sessionId}) out of recording due to recording being stopped"
}
