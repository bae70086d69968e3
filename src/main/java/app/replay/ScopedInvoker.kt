/*
 * Wraps a suspending block and runs it with a given scope as receiver.
 */
package app.replay

import kotlinx.coroutines.CoroutineScope

internal class ScopedInvoker(
    private val function: suspend CoroutineScope.() -> Unit,
) {
    suspend fun invokeScoped(scope: CoroutineScope) {
        scope.function()
    }
}
