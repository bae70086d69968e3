/*
 * Returns null when the cached root-owner class is absent, otherwise whatever
 * getDeclaredMethodOrNull yields for its declared no-argument getRoot method.
 */
package app.replay

import java.lang.reflect.Method

object RootViewFinder : Function0<Method?> {
    @SuppressWarnings("ReturnCount")
    override fun invoke(): Method? {
        val composeViewClass = ComposeReflectionCache.rootOwnerClass.value ?: return null

        return ReflectionUtils.getDeclaredMethodOrNull(composeViewClass, "getRoot")
    }
}
