/*
 * Lazily supplies the log text for clearing the cache and stopping replay under low memory.
 */
package app.replay

internal object LowMemoryMessage : () -> Any {
    override fun invoke(): Any = "In low memory state, clearing cache and stopping session replay"
}
