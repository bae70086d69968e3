/*
 * Finds the declared field nodes on the cached layout node class and makes it accessible; returns
 * null if the class or field is unavailable.
 */
package app.replay

import java.lang.reflect.Field

internal object NodesFieldAccessor : () -> Field? {

    override fun invoke(): Field? {
        val nodesOwner = ComposeReflectionCache.layoutNodeClass.value ?: return null
        return try {
            nodesOwner.getDeclaredField("nodes").apply {
                isAccessible = true
            }
        } catch (th: Throwable) {
            null
        }
    }
}
