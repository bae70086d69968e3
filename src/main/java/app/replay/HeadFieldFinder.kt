package app.replay

import java.lang.reflect.AccessibleObject

/** Looks up the accessible "head" field of the NodeChain class. */
object HeadFieldFinder : () -> AccessibleObject? {
    override fun invoke(): AccessibleObject? {
        // Null when NodeChain failed to load; a failed field lookup also gives null.
        val chainClass = ComposeReflectionCache.nodeChainClass.value ?: return null
        return try {
            chainClass.getDeclaredField("head").apply { isAccessible = true }
        } catch (_: Throwable) {
            null
        }
    }
}
