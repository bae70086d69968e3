/*
 * Supplies on demand the log text for a remote config that has no privacy settings.
 */
package app.replay

internal object MissingPrivacyConfigMessage : () -> String {
    override fun invoke(): String = "Missing privacy config in remote config"
}
