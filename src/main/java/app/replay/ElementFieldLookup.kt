package app.replay

import java.lang.reflect.Field

internal object ElementFieldLookup : Function0<Field?> {
  override fun invoke(): Field? {
    val holderClass = ComposeReflectionCache.backwardsCompatNodeClass.value as Class<*>?
    return runCatching {
      val fieldName = "element"
      holderClass?.getDeclaredField(fieldName)?.apply {
        isAccessible = true
      }
    }.getOrNull()
  }
}
