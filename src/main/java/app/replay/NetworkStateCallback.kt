/*
 * A ConnectivityManager callback that forwards onAvailable and onLost to the monitor's
 * sessionListener. The listener is read at each callback, and when none is set the event is
 * dropped.
 */
package app.replay

import android.net.ConnectivityManager
import android.net.Network

/** Reports unmetered networks coming and going to the monitor's listener. */
internal class NetworkStateCallback(private val monitor: NetworkStateMonitor) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        monitor.sessionListener?.onNetworkAvailable()
    }

    override fun onLost(network: Network) {
        monitor.sessionListener?.onNetworkUnavailable()
    }
}
