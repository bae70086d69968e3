package app.replay

import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.layout.LayoutInfo
import java.lang.ref.WeakReference
import java.lang.reflect.Method

internal class LayoutSnapshotFactory(
  val nodes: List<Int>,
  val layoutInfo: LayoutInfo
) : Function0<ComposeNodeData> {
  override fun invoke(): ComposeNodeData {
    // Any reflection failure gives a null vector rather than an exception.
    val vectorRef = runCatching {
      val root = ComposeReflectionCache.layoutNodeChildrenMethod.value as? Method
      root?.invoke(layoutInfo) as? MutableVector<Object>
    }.getOrNull()
    // Held weakly so the snapshot doesn't keep the vector alive.
    return ComposeNodeData(nodes, WeakReference(vectorRef))
  }
}
