package com.galvetia.bizmob.core.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

/**
 * Wifi Receiver
 */
class ConnectivityReceiver : BroadcastReceiver() {
    // wifi state variables
    private var wifiManager: WifiManager? = null
    private var listener: ConnectivityListener? = null

    // network state variables
    private var connManager: ConnectivityManager? = null
    private var mNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Declares no callbacks.
     */
    interface ConnectivityListener {
    }

    /** 수신한 브로드캐스트는 처리하지 않음 */
    override fun onReceive(ctx: Context, intent: Intent) {}

    /**
     * Wifi codes are 0–4 and network codes are 5–10, so one Int can carry either kind without
     * overlap. This numbering is not WifiManager's (there WIFI_STATE_DISABLED is 1), so convert
     * platform values before comparing.
     */
    companion object {
        /*
     * constants
     */
        /** wifi state - disabled 상태  */
        const val WIFI_STATE_DISABLED = 0
        /** wifi state - disabling 상태  */
        const val WIFI_STATE_DISABLING = 1
        /** wifi state - enabled 상태  */
        const val WIFI_STATE_ENABLED = 2
        /** wifi state 상태  */
        const val WIFI_STATE_ENABLING = 3
        /** wifi state - unknown 상태  */
        const val WIFI_STATE_UNKNOWN = 4
        /** network state - connected 상태  */
        const val NETWORK_STATE_CONNECTED = 5
        /** network state - connecting 상태  */
        const val NETWORK_STATE_CONNECTING = 6
        /** network state - disconnected 상태  */
        const val NETWORK_STATE_DISCONNECTED = 7
        /** network state - disconnecting 상태  */
        const val NETWORK_STATE_DISCONNECTING = 8
        /** network state - suspended 상태  */
        const val NETWORK_STATE_SUSPENDED = 9
        /** network state - unknown 상태  */
        const val NETWORK_STATE_UNKNOWN = 10
    }
}
