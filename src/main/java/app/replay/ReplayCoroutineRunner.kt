/*
 * Runs background work in a supervised scope, where one failed job does not cancel the others;
 * launch always uses the storage dispatcher.
 */
package app.replay

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

internal class ReplayCoroutineRunner(val scope: CoroutineScope, val networkIODispatcher: CoroutineDispatcher, val storageIODispatcher: CoroutineDispatcher, retryDispatcher: CoroutineDispatcher) {
    /**
     * The no-argument form backs each dispatcher with its own single-thread executor.
     */
    constructor(): this(CoroutineScope(SupervisorJob()), Executors.newSingleThreadExecutor().asCoroutineDispatcher(), Executors.newSingleThreadExecutor().asCoroutineDispatcher(), Executors.newSingleThreadExecutor().asCoroutineDispatcher())

    fun launch(block: suspend CoroutineScope.() -> Unit) {
        scope.launch(storageIODispatcher) { block() }
    }
}
