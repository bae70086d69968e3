/*
 * Builds, only when invoked, a debug message naming the view being detached.
 */
package app.replay

import android.view.View

internal class DetachFromViewLog(private val view: View) : () -> String {
    override fun invoke(): String {
        return "[detachFromView] view=$view"
    }
}
