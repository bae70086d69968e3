/*
 * On detach, removes the node's entry from the builder's nodeCache by viewId and unregisters
 * itself, so each registration fires at most once. Attaching does nothing.
 */
package app.replay

import android.view.View

/** Drops a Compose view's cached nodes once the view leaves its window. */
internal class AttachListener(
    private val view: View,
    private val builder: ViewTreeBuilder,
    private val node: SnapshotNode,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = Unit

    override fun onViewDetachedFromWindow(v: View) {
        builder.nodeCache.nodes.remove(node.viewId)
        view.removeOnAttachStateChangeListener(this)
    }
}
