/*
 * Creates a separate single-thread scheduled executor on each call.
 */
package app.replay

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

internal object ScheduledExecutorFactory : () -> ScheduledExecutorService {
    override fun invoke(): ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
}
