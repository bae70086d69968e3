/*
 * Returns a fixed message for remote config lacking a session replay section.
 */
package app.replay

object MissingConfigMessage : Function0<Any?> {
    override fun invoke(): String {
        return "Missing session replay config in remote config"
    }
}
