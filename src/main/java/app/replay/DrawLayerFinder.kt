/*
 * Returns null when the cached draw-layer class is absent, otherwise whatever
 * getDeclaredMethodOrNull yields for its declared drawLayer(Canvas) method.
 */
package app.replay

import androidx.compose.ui.graphics.Canvas
import java.lang.reflect.Method

object DrawLayerFinder : Function0<Method?> {
    override fun invoke(): Method? {
        val layerClass = ComposeReflectionCache.drawLayerClass.value ?: return null

        return ReflectionUtils.getDeclaredMethodOrNull(layerClass, "drawLayer", Canvas::class.java)
    }
}
