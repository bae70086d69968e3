package app.replay

import androidx.compose.ui.node.DelegatingNode
import java.lang.reflect.Field

// reflective lookup of the "delegate" field declared on DelegatingNode
internal object DelegateFieldLookup : Function0<Field?> {
  override fun invoke(): Field? {
    // Null rather than an exception if the field is absent or inaccessible.
    return runCatching {
      DelegatingNode::class.java.getDeclaredField("delegate").apply {
        isAccessible = true
      }
    }.getOrNull()
  }
}
