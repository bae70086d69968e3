/*
 * Turns a view into a snapshot node: a Compose host view yields its layout root, tagged with the
 * parent's id at zero offset. Any other view yields a plain ViewNode.
 */
package app.replay

import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutInfo

internal class ComposeViewMapper(
    private val parent: SnapshotNode,
    private val builder: ViewTreeBuilder
) : (View) -> Any? {
    override fun invoke(view: View): Any? {
        return if (ComposeReflectionCache.isComposeAvailable.value && view.javaClass.name.contains("AndroidComposeView")) {
            // A detached host view drops the parent's cached node. An attached one gets an
            // attach-state listener.
            if (!view.isAttachedToWindow) builder.nodeCache.nodes.remove(parent.viewId)
            else view.addOnAttachStateChangeListener(AttachListener(view, builder, parent))
            // Yields null when the reflected root method is missing or its result is not
            // LayoutInfo.
            val layoutInfo = ComposeReflectionCache.rootMethod.value?.invoke(view) as? LayoutInfo
            if (layoutInfo != null) LayoutNodeData(
                layoutInfo,
                parent,
                parent.viewId,
                Offset.Zero
            ) else null
        } else ViewNode(view, parent)
    }
}
