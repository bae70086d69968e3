/*
 * Reports whether the active network is unmetered. No active network, missing capabilities or any
 * thrown error all give false, and a thrown error is also logged.
 */
package app.replay

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

internal class UnmeteredConnectivityChecker(private val context: Context, private val logger: SessionReplayLogger) {
    fun isUnmetered(): Boolean = runCatching {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        manager.getNetworkCapabilities(manager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ?: false
    }.onFailure { logger.error("Error checking network: ${it.message}") }.getOrDefault(false)
}
