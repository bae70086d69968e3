/*
 * Builds and sends one POST that uploads a session's replay events: identifiers go in query
 * parameters, the events in a JSON body marked version 2, and the API key, app package, sample
 * rate, library and Base64-encoded diagnostics in headers. The HttpResponse from execute is
 * returned as is.
 */
package app.replay

import android.util.Base64
import com.google.gson.Gson

internal class RequestBuilder(private val logger: SessionReplayLogger) {
    @SuppressWarnings("LongParameterList")
    fun buildRequest(
        serverUrl: String,
        apiKey: String,
        deviceId: String,
        sessionId: Long,
        sequenceNumber: Int,
        events: ArrayList<Any>,
        diagnosticsStr: String,
        packageName: String,
        library: String,
        sampleRate: Number,
    ): HttpResponse {
        val requestParams =
            listOf(
                QueryParam("device_id", deviceId),
                QueryParam("session_id", sessionId.toString()),
                QueryParam("seq_number", sequenceNumber.toString()),
                QueryParam("mobile_translation", "false"),
            )

        val body =
            mapOf(
                "version" to 2,
                "events" to events,
            )

        // Serialized here as {"version":2,"events":[...]}.
        val requestBody = gson.toJson(body)

        // Diagnostics are Base64-encoded with NO_WRAP so the header value has no line breaks;
        // toByteArray uses UTF-8.
        val headers =
            mapOf(
                "Content-Type" to "application/json",
                "Accept" to "*/*",
                "Authorization" to "Bearer $apiKey",
                "X-Client-Version" to "2",
                "X-Client-Bundle-Id" to packageName,
                "X-Client-Sample-Rate" to sampleRate.toString(),
                "X-Client-Library" to library,
                "X-Client-Platform" to "Android",
                "X-Client-Diagnostics" to
                    String(
                        android.util.Base64.encode(diagnosticsStr.toByteArray(), android.util.Base64.NO_WRAP),
                        Charsets.UTF_8,
                    ),
            )

        val request =
            HttpRequest(
                url = serverUrl,
                method = "POST",
                body = requestBody,
                headers = headers,
                queryParams = requestParams,
                logger = logger,
            )

        return request.execute()
    }

    companion object {
        /**
         * One Gson instance is shared by all builders; Gson instances can be used across threads.
         */
        private val gson = Gson()
    }
}
