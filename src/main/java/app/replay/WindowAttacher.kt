/*
 * Function object that attaches a session replay to a given decor view, using the window it was
 * built with.
 */
package app.replay

import android.view.View
import android.view.Window
import com.amplitude.android.sessionreplay.SessionReplay

class WindowAttacher(
    private val replay: SessionReplay,
    private val window: Window,
) : (View) -> Unit {
    override fun invoke(decorView: View) {
        replay.attachToView(decorView, window)
    }
}
