/*
 * Shared id source. Each next() call increments the counter and returns the new value.
 */
package app.replay

object IdGenerator {
    private val counter = InitialCounterFactory()

    fun next(): Int = counter.incrementAndGet()
}
