/*
 * Makes a CanvasDrawScope draw straight into the caller's canvas, size, density and layout
 * direction. It also acts as a ContentDrawScope whose content step does nothing.
 */
package app.replay

import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class DrawScopeWrapper(val drawParams: DrawParams, private val scope: CanvasDrawScope = CanvasDrawScope()) :
    DrawScope by scope, ContentDrawScope {
    /**
     * The draw context must point at the supplied canvas before any drawing, or the calls would go
     * to the scope's own default context.
     */
    val canvas = scope.drawContext.also {
        it.canvas = drawParams.canvas
        it.size = drawParams.size
        it.density = drawParams.density
        it.layoutDirection = drawParams.layoutDirection
    }.canvas
    var fillPaint: Paint? = null
    var strokePaint: Paint? = null

    /**
     * Drawing the wrapped content is skipped on purpose.
     */
    override fun drawContent() = Unit
}
