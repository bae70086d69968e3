/*
 * Holds a suspend block and runs it in the coroutine scope that the caller provides.
 */
package app.replay

import kotlinx.coroutines.CoroutineScope

class ScopedSuspendBlock(val block: suspend (CoroutineScope) -> Unit) {
    suspend fun run(scope: CoroutineScope) {
        block(scope)
    }
}
