/*
 * Log text supplier. The session id and sample rate are both read when it is invoked.
 */
package app.replay

import com.amplitude.android.sessionreplay.SessionReplay

internal class SamplingSkipLog(private val replay: SessionReplay) : () -> String {
    override fun invoke(): String = "Opting session(${replay.sessionId}) out of recording due to sample rate ${replay.sampleRate}."
}
