/*
 * Only a call with type regist does anything, and it gets no direct answer. It replaces the single
 * default-network watcher, which is kept in the companion object and so shared by all instances.
 * The new watcher sends each later change to the listener and callback name held at registration.
 */
package com.galvetia.bizmob.plugin.base

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.log.AppLog
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.plugin.PluginExecutor
import json.*
import json.JsonObject2

/**
 * CHECK_NETWORK_STATE: {type: "regist"} watches the device's default network. On every change the
 * caller gets {type, connected}: type is "wifi", "mobile", "ethernet" or "other" while a network
 * is up, "none" once it is lost. A new registration replaces the previous one.
 */
class CheckNetworkStatePlugin : BMCPlugin() {
    private val TAG = "CheckNetworkStatePlugin"

    override fun handleCall(request: JsonObject2?) {
        // A request without param or type gives null and is ignored.
        val type = request?.optJSONObject("param")?.optString("type")
        AppLog.debug(TAG, "type = $type")
        if (type != "regist") return

        val connectivity = BMCInit.context!!.getSystemService(ConnectivityManager::class.java)
        // Unregistering the old watcher first keeps a single registration active.
        watcher?.let { connectivity.unregisterNetworkCallback(it) }
        // Captured now, so that the watcher answers the caller that registered it.
        val receiver = listener
        val cb = callback
        watcher = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                send(receiver, cb, typeOf(connectivity.getNetworkCapabilities(network)))
            }

            override fun onLost(network: Network) {
                send(receiver, cb, "none")
            }
        }
        connectivity.registerDefaultNetworkCallback(watcher!!)
    }

    companion object {
        private var watcher: ConnectivityManager.NetworkCallback? = null

        /**
         * Wi-Fi is checked first, so a network with both Wi-Fi and cellular reports wifi.
         */
        private fun typeOf(caps: NetworkCapabilities?): String = when {
            caps == null -> "other"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }

        private fun send(receiver: PluginExecutor?, callback: String, type: String) {
            // Only none counts as disconnected; other and ethernet count as connected.
            val result = JsonObject2().put("type", type).putBoolean("connected", type != "none")
            receiver?.execute("callback", callback, result)
        }
    }
}
