/*
 * Singleton supplier of fixed text for when no session id is set.
 */
package app.replay

internal object SessionIdMissingLog : () -> String {
    override fun invoke(): String = "No session id set, session replay is not recording."
}
