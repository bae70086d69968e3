/*
 * A no-argument callback that asks the given session replay instance to capture a snapshot.
 */
package app.replay

import com.amplitude.android.sessionreplay.SessionReplay

internal class CaptureSnapshotAction(private val sessionReplay: SessionReplay) : () -> Unit {
    override fun invoke() {
        sessionReplay.captureSnapshot()
    }
}
