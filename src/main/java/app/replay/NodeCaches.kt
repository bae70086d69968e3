package app.replay

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.DrawModifierNode

internal class NodeCaches(
    logger: SessionReplayLogger,
    val viewCache: ViewMaskCache,
    val nodeCache: NodeCache,
) {
    companion object {
        /**
         * The node itself when it draws, else the draw node its delegate leads to; null otherwise.
         */
        fun Modifier.Node.toDrawNode(): DrawModifierNode? =
            this as? DrawModifierNode ?: (this as? DelegatingNode)?.let { node ->
                (runCatching { ComposeReflectionCache.delegateField.value?.get(node) }.getOrNull() as? Modifier.Node)?.toDrawNode()
            }
    }
}
