/*
 * Log text supplier for a session opted out by the optOut setting, passed wherever a () -> String
 * is taken.
 */
package app.replay

import com.amplitude.android.sessionreplay.SessionReplay

/**
 * The text is built only when invoked, so it shows the sessionId current at that moment.
 */
internal class OptOutConfigLog(private val sessionReplay: SessionReplay) : () -> String {
    override fun invoke(): String = "Opting session(${sessionReplay.sessionId}) out of recording due to optOut config."
}
