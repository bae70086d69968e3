/*
 * Supplies the fixed log text for a remote config that has no sampling section.
 */
package app.replay

internal object MissingSamplingConfigLog : () -> String {
    override fun invoke(): String {
        return "Missing sampling config in remote config"
    }
}
