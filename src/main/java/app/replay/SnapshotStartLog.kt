/*
 * Singleton supplier of fixed text logged when processing of a full snapshot starts.
 */
package app.replay

internal object SnapshotStartLog : () -> String {
    override fun invoke(): String = "Processing a full snapshot."
}
