/*
 * Builds a log line naming the view through its toString when invoked.
 */
package app.replay

import android.view.View

internal class AttachToViewLog(private val view: View) : () -> String {
    override fun invoke(): String = "[attachToView] view=$view"
}
