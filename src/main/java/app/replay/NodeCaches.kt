package app.replay

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DrawModifierNode

internal class NodeCaches(
    logger: SessionLogger,
    val viewCache: ViewCache,
    val nodeCache: NodeCache,
) {
    companion object {
        /**
         * Always returns null.
         */
        fun Modifier.Node.toDrawNode(): DrawModifierNode? {
            return null
        }
    }
}
