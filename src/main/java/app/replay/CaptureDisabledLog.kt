/*
 * Log text supplier. The session id is read each time it is invoked, so the message names the
 * session current at that moment, not the one at construction.
 */
package app.replay

import com.amplitude.android.sessionreplay.SessionReplay

/**
 * Log message supplier naming the session opted out by captureEnabled.
 */
class CaptureDisabledLog(private val replay: SessionReplay) : Function0<Any?> {
    override fun invoke(): Any? {
        return "Opting session(${replay.sessionId}) out of recording due to captureEnabled config."
    }
}
