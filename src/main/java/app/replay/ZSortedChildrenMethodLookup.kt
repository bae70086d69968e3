/*
 * Reflectively looks up getZSortedChildren on the cached Compose layout node class, returning null
 * when that class is unavailable.
 */
package app.replay

import java.lang.reflect.Method

internal object ZSortedChildrenMethodLookup : () -> Method? {
    override fun invoke(): Method? {
        val cls = ComposeReflectionCache.layoutNodeClass.value ?: return null
        return ReflectionUtils.getDeclaredMethodOrNull(cls, "getZSortedChildren")
    }
}
