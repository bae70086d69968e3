/*
 * Finds the measurePolicy field on the cached layout node class and makes it accessible; returns
 * null if that class is absent or the lookup throws.
 */
package app.replay

import java.lang.reflect.AccessibleObject

internal object MeasurePolicyFieldLookup : () -> AccessibleObject? {
    override fun invoke(): AccessibleObject? {
        return ComposeReflectionCache.layoutNodeClass.value?.let { layoutNodeClass ->
            runCatching {
                layoutNodeClass.getDeclaredField("measurePolicy").apply { isAccessible = true }
            }.getOrNull()
        }
    }
}
