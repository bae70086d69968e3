/*
 * Finds the declared getOuterCoordinator$ui_release method on the cached node coordinator class,
 * or returns null when the class or method is not available.
 */
package app.replay

import java.lang.reflect.Method

object OuterCoordinatorLookup : Function0<Method?> {
  override fun invoke(): Method? {
    val nodeCoordinator = ComposeReflectionCache.nodeCoordinatorClass.value
    return nodeCoordinator?.let {
      ReflectionUtils.getDeclaredMethodOrNull(
        nodeCoordinator,
        "getOuterCoordinator\$ui_release"
      )
    }
  }
}
