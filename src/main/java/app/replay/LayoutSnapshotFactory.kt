/*
 * Builds a node record that pairs the given ids with a weak reference to the layout's children
 * vector, fetched through a cached reflective method.
 */
package app.replay

import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.layout.LayoutInfo
import java.lang.ref.WeakReference

internal class LayoutSnapshotFactory(
  val nodes: List<Int>,
  val layoutInfo: LayoutInfo
) : Function0<ComposeNodeData> {
  override fun invoke(): ComposeNodeData {
    // A missing method, a failed call or a result that is not a vector leaves the reference
    // holding null instead of throwing.
    val vectorRef = runCatching {
      val childrenMethod = ComposeReflectionCache.layoutNodeChildrenMethod.value
      childrenMethod?.invoke(layoutInfo) as? MutableVector<*>
    }.getOrNull()
    return ComposeNodeData(nodes, WeakReference(vectorRef))
  }
}
