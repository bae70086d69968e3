package app.replay

import java.lang.reflect.Field

internal object CurrentFieldLookup : Function0<Field?> {
  override fun invoke(): Field? {
    val holderClass = ComposeReflectionCache.nodeChainClass.value as Class<*>?
    return runCatching {
      val fieldName = "current"
      holderClass?.getDeclaredField(fieldName)?.apply {
        isAccessible = true
      }
    }.getOrNull()
  }
}
