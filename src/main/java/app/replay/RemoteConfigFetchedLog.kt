/*
 * Fixed lazy log message noting a successful remote config fetch.
 */
package app.replay

object RemoteConfigFetchedLog : () -> Any? {
    override fun invoke(): String {
        return "Fetched remote config"
    }
}
