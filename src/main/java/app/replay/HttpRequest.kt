/*
 * Sends one HTTP request through HttpURLConnection and collects the status code, response body and
 * bytes sent into an HttpResponse. execute first calls openConnection, which builds the query
 * string and sets the method, timeouts and headers. It then writes the body if there is one and
 * reads the reply through readResponseBody. Any thrown error is logged, not rethrown, so the
 * caller always gets a result, with fields left as HttpResponse() set them when a step failed.
 */
package app.replay

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

internal class HttpRequest(private val method: String, private val url: String, private val body: String?, private val headers: Map<String, String>, private val queryParams: List<QueryParam>, private val logger: SessionReplayLogger) {
    fun execute(): HttpResponse {
        var connection: HttpURLConnection? = null
        val result = HttpResponse()

        try {
            connection = openConnection(url, headers, queryParams)

            // Only a non-null body is written; the response is read either way.
            body?.let { payload ->
                val data = payload.toByteArray(Charsets.UTF_8)
                connection.outputStream.use { stream ->
                    stream.write(data)
                    stream.flush()
                }
                result.bytesSent = data.size
            }
            result.body = readResponseBody(connection)
            result.statusCode = connection.responseCode
        } catch (e: Throwable) {
            logger.logError(e, ConnectionErrorMessage(e))
        } finally {
            // Runs on success and on failure; connection is still null only if opening it threw.
            connection?.disconnect()
        }
        return result
    }

    private fun readResponseBody(connection: HttpURLConnection): String  {
        return try {
            // Codes 200 to 299 read the input stream. Other codes read the error stream, or a
            // fixed message when that stream is null.
            val stream = when (connection.responseCode) {
                in HttpURLConnection.HTTP_OK..299 -> connection.inputStream
                else -> connection.errorStream ?: "Error: No stream available".toByteArray().inputStream()
            }

            BufferedReader(InputStreamReader(stream, Charsets.UTF_8), BUFFER_SIZE).use { reader ->
                reader.readText()
            }
        } catch (e: Throwable) {
            // A read failure is logged and returned as fixed text, so execute still sets the
            // status code afterwards.
            logger.logError(e, ReadErrorMessage())
            "Error: Unable to read response body"
        }
    }

    private fun openConnection(baseUrl: String, headerMap: Map<String, String>, params: List<QueryParam>): HttpURLConnection {
        val requestUrl = buildString {
            append(baseUrl)

            // Names and values are appended as given. Example: params a=1 and b=2 turn "base" into
            // "base?a=1&b=2".
            params.forEachIndexed { index, param ->
                append(if (index == 0) "?" else "&")
                append("${param.name}=${param.value}")
            }
        }

        val connection = URL(requestUrl).openConnection() as HttpURLConnection
        connection.apply {
            requestMethod = method
            doOutput = method != "GET"
            doInput = true

            // Timeouts are in milliseconds: 15 s to connect and 201 s to read.
            connectTimeout = 15000
            readTimeout = 201000

            headerMap.forEach { (name, value) ->
                setRequestProperty(name, value)
            }
        }

        return connection
    }

    companion object {
        private const val BUFFER_SIZE = 8192
    }
}
