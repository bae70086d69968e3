/*
 * Returns a fixed log message announcing that an incremental snapshot is being processed.
 */
package app.replay

object IncrementalSnapshotMessage : Function0<Any?> {
    override fun invoke(): Any {
        return "Processing an incremental snapshot."
    }
}
