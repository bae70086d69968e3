/*
 * Every method returns a constant, not a fresh value: nextRootId gives 1, nextStyleId gives 2, and
 * nextId and sessionId both give 3.
 */
package app.replay

/**
 * The fixed ids of the nodes that every snapshot shares, so incremental snapshots can refer to
 * them. Generated ids start above them (InitialCounterFactory).
 */
object SessionIdProvider {
    fun nextRootId(): Int = 1
    fun nextStyleId(): Int = 2
    fun nextId(): Int = 3
    fun sessionId(): Int = nextId()
}
