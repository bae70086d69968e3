/*
 * Supplies on demand the log text for an incremental snapshot that holds no changes.
 */
package app.replay

internal object NoIncrementalChangesMessage : () -> String {
    override fun invoke(): String = "No changes in incremental snapshot. Skipping."
}
