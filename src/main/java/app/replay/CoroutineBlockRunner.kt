/*
 * Holds a suspending block and runs it with the given scope as its receiver.
 */
package app.replay

import kotlinx.coroutines.CoroutineScope

internal class CoroutineBlockRunner(
  val block: suspend CoroutineScope.() -> Unit
) {
  suspend fun run(scope: CoroutineScope) {
    scope.block()
  }
}
