/*
 * Each invoke looks up the window service from the replay's context and casts it; nothing is
 * cached here.
 */
package app.replay

import android.content.Context
import android.view.WindowManager
import com.amplitude.android.sessionreplay.SessionReplay

internal class WindowManagerInitializer(private val replay: SessionReplay) : () -> WindowManager {
    override fun invoke(): WindowManager = replay.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
}
