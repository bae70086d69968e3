/*
 * Returns the Compose Canvas class, or null when loading it throws any error.
 */
package app.replay

import androidx.compose.ui.graphics.Canvas

internal object CanvasClassLookup : () -> Class<*>?  {
    override fun invoke(): Class<*>? = try { Canvas::class.java } catch (e: Throwable) { null }
}
