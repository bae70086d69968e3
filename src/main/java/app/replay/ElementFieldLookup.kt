/*
 * Looks up the declared "element" field on the cached backwards-compat node class and makes it
 * accessible, yielding null if the class or field is missing or access fails.
 */
package app.replay

import java.lang.reflect.Field

internal object ElementFieldLookup : Function0<Field?> {
  override fun invoke(): Field? {
    val holderClass = ComposeReflectionCache.backwardsCompatNodeClass.value
    return runCatching {
      holderClass?.getDeclaredField("element")?.apply {
        isAccessible = true
      }
    }.getOrNull()
  }
}
