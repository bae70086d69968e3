/*
 * Singleton supplier of fixed error text for a failed queued action.
 */
package app.replay

internal object ActionQueueErrorMessage : () -> String {
    override fun invoke(): String = "Error running a queued action"
}
