/*
 * Looks up the declared "current" field on the cached node-chain class and makes it accessible,
 * yielding null if the class or field is missing or access fails.
 */
package app.replay

import java.lang.reflect.Field

internal object CurrentFieldLookup : Function0<Field?> {
  override fun invoke(): Field? {
    val holderClass = ComposeReflectionCache.nodeChainClass.value
    return runCatching {
      holderClass?.getDeclaredField("current")?.apply {
        isAccessible = true
      }
    }.getOrNull()
  }
}
