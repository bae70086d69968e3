/*
 * Decides whether a window position lies inside a Compose layout node. It takes the node's window
 * bounds from its modifier coordinates and tests containment. Lookup failures are logged and count
 * as a miss.
 */
package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.LayoutInfo
import logging.LogListener

class NodeHitTester(private val logger: LogListener) {

    private fun findBounds(node: LayoutInfo): Rect? {
        return try {
            val modifierInfo = node.getModifierInfo()
            // Prefer the last modifier when it is attached, else the first attached one
            val lastAttachedInfo = modifierInfo.lastOrNull()?.takeIf { info -> info.coordinates?.isAttached == true }
            // Evaluated only when the last modifier is missing or detached.
            val firstAttachedInfo by lazy {
                modifierInfo.find { info -> info.coordinates.isAttached }
            }
            val coordinateInfo = lastAttachedInfo ?: firstAttachedInfo
            val coordinates = coordinateInfo?.coordinates
                ?: node.coordinates
            coordinates.boundsInWindow()
        } catch (e: Exception) {
            logger.error("Could not fetch position for LayoutNode")
            null
        }
    }

    fun containsPosition(node: LayoutInfo, position: Pair<Number, Number>): Boolean {
        // Both numbers become Floats, so (10, 20.5) gives Offset(10f, 20.5f); null bounds give
        // false.
        return findBounds(node = node)?.contains(
            offset = Offset(
                x = position.first.toFloat(), y = position.second.toFloat()
            )
        ) ?: false
    }

}
