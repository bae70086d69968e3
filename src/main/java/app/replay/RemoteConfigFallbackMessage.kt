/*
 * Log text supplier naming the config source used in place of remote config, through
 * configSource's toString.
 */
package app.replay

import com.amplitude.android.sessionreplay.config.ConfigManager

internal class RemoteConfigFallbackMessage(private val configManager: ConfigManager) : () -> String {
    /**
     * configSource is read when the message is built, not at construction.
     */
    override fun invoke() = "Missing remote config, using ${configManager.configSource} config"
}
