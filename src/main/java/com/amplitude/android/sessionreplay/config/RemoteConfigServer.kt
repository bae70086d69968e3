/*
 * Sends a GET with JSON-accept and library headers and with api_key and server_zone query
 * parameters, and returns the response, or null while serverUrl is unset.
 */
package com.amplitude.android.sessionreplay.config

import app.replay.HttpRequest
import app.replay.HttpResponse
import app.replay.QueryParam
import app.replay.SessionReplayLogger
import com.amplitude.core.ServerZone

/**
 * Fetches the session replay config for an api key. No address is known for it, so nothing is
 * fetched until serverUrl is set.
 */
internal class RemoteConfigServer(val serverZone: ServerZone, private val logger: SessionReplayLogger) {
    var serverUrl: String? = null

    fun fetch(apiKey: String, library: String): HttpResponse? {
        // serverUrl is read once per call, so setting it takes effect on the next fetch.
        val url = serverUrl ?: return null
        val headers = mapOf("Accept" to "application/json", "X-Client-Library" to library)
        // server_zone carries the ServerZone constant's name, such as US or EU.
        val params = listOf(QueryParam("api_key", apiKey), QueryParam("server_zone", serverZone.name))
        return HttpRequest("GET", url, null, headers, params, logger).execute()
    }
}
