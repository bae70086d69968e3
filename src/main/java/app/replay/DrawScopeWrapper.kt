package app.replay

import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope

class DrawScopeWrapper(val drawParams: DrawParams) : DrawScope, ContentDrawScope {
    /**
     * The canvas is bound to this wrapper; both paints start null.
     */
    val canvas = ScopeDrawContext(this)
    var fillPaint: Paint? = null
    var strokePaint: Paint? = null
}
