/*
 * Finds the layout node class's _zSortedChildren field and makes it accessible, giving null if the
 * class is missing or reflection fails.
 */
package app.replay

import java.lang.reflect.AccessibleObject

internal object ZSortedChildrenLookup : () -> AccessibleObject? {
    override fun invoke() = (ComposeReflectionCache.layoutNodeClass.value?.runCatching {
        getDeclaredField("_zSortedChildren").also {
            it.isAccessible = true
        }
    }?.getOrNull())
}
