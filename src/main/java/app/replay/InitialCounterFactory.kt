/*
 * Returns a fresh AtomicInteger that starts at 10 on each call.
 */
package app.replay

import java.util.concurrent.atomic.AtomicInteger

object InitialCounterFactory : () -> Any? {
    override fun invoke(): AtomicInteger = AtomicInteger(10)
}
