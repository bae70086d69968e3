/*
 * Watches for unmetered networks through the system connectivity service and reports changes
 * through a NetworkStateCallback built around this monitor. startListening registers that callback
 * and keeps it, and stopListening later unregisters the same instance. Both calls catch their own
 * failures, so neither throws to the caller.
 */
package app.replay

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest

internal class NetworkStateMonitor(
  private val context: Context,
  private val logger: SessionReplayLogger
) {
  private var networkCallback: ConnectivityManager.NetworkCallback? = null

  var sessionListener: NetworkCallback? = null

  private fun registerCallback() {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
      as ConnectivityManager
    val request = NetworkRequest.Builder()
      .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
      .build()
    // The instance is stored so that stopListening can unregister this exact object.
    networkCallback = NetworkStateCallback(this).also {
      connectivityManager.registerNetworkCallback(request, it)
    }
  }

  fun startListening() {
    runCatching { registerCallback() }
      .onFailure {
        logger.error("Error starting network listener: ${it.message}")
      }
  }

  fun stopListening() {
    runCatching {
      val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
        as ConnectivityManager
      // If startListening never succeeded, the field is still null and nothing is unregistered.
      networkCallback?.let {
        connectivityManager.unregisterNetworkCallback(it)
      }
    }
      .onFailure {
        // These two exception types, such as the one thrown for a callback that is not registered,
        // are dropped without logging; any other failure is logged.
        when (it) {
          is IllegalArgumentException,
          is IllegalStateException -> Unit
          else -> logger.error("Error stopping network listener: ${it.message}")
        }
      }
  }
}
