/*
 * Sends queue-key operations to a server as HTTP GET requests and turns each plain-text reply into
 * a Response. All state lives in the companion. configure stores the server URL, timeout, retry
 * count and user ID, and builds the OkHttp-backed client, so it has to run before any key
 * operation. Each of the four public operations builds its URL with buildUrl, sends it through
 * sendWithRetry, then passes the headers and body text to parseQueueStatus.
 */
package com.nf4.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import app.keys.KeyOperation
import app.keys.LogLevel
import o7.decimalParam
import o7.intParam
import o7.longParam
import o7.stringParam
import okhttp3.HttpUrl
import app.model.Response
import util.NetfunnelLogger as Logger
import s7.ParseUtils
import java.net.URI
import java.util.concurrent.CancellationException

abstract class NetworkClient {
    companion object {
        /**
         * Replaced by configure. Until then, requests go through this default client, which has
         * none of the timeout or status settings applied there.
         */
        private var client = HttpClient()
        /**
         * Empty until configure runs. buildUrl takes the scheme, host and port from it.
         */
        private var serverUrl: String = ""
        private var userId: String? = null  // 사용자 ID 저장

        /**
         * In milliseconds. A value of 0 disables both the withTimeout in sendWithRetry and the
         * client's HttpTimeout limits.
         */
        private var networkTimeout: Long = 3000L
        /**
         * Extra attempts after the first, for retryable operations only, so 2 means up to 3
         * requests.
         */
        private var retryCount: Int = 0

        /**
         * Only the scheme, host and port of serverUrl are kept, so any path or query in it is
         * dropped. Null arguments and a blank userId add no parameter. Query parameters appear in
         * the order opcode, key, sid, aid, user_data, sticky.
         */
        private fun buildUrl(opcode: Int, key: String? = null, port: Int? = null, sid: String? = null, aid: String? = null, sticky: String? = null): String {
            return URI(serverUrl).let { server ->
                HttpUrl.Builder()
                    .scheme(server.scheme)
                    .host(server.host)
                    .addPathSegment("ts.wseq")
                    .addQueryParameter("opcode", opcode.toString())
                    // An explicit port wins; otherwise the server URL's port is used if it has one
                    .apply { (port ?: server.port.takeIf { it != -1 })?.let { this.port(it) } }
                    .apply { key?.let { addQueryParameter("key", it) } }
                    .apply { sid?.let { addQueryParameter("sid", it) } }
                    .apply { aid?.let { addQueryParameter("aid", it) } }
                    .apply { if (!userId.isNullOrBlank()) addQueryParameter("user_data", userId) }
                    .apply { sticky?.let { addQueryParameter("sticky", it) } }
                    .build()
                    .toString()
            }
        }

        // Body format: "<status>:<name>=<value>&<name>=<value>..."
        private fun parseQueueStatus(headers: Headers, response: String): Response {
            // Any failure inside, such as a non-numeric status, is rethrown as
            // IllegalArgumentException carrying the raw body. For example, the body
            // 201:key=abc&nwait=3 gives code 201, key abc and nwait 3, and names that are absent,
            // such as tps, are left to the param helpers.
            return try {
                // The server's Date header supplies the timestamp when present; otherwise the
                // local current time is used.
                val headerDate = headers["date"]?.let { dateString ->
                    ParseUtils.parseDate(dateString)
                } ?: ParseUtils.currentTime()

                // The status ends at the first ':'. A body without ':' makes component2 throw,
                // which the catch below turns into IllegalArgumentException.
                val (status, queryString) = response.split(":", limit = 2)
                // Later duplicate names overwrite earlier ones. A pair without '=' maps to null;
                // a value keeps any further '='.
                val params = queryString.split("&").associate {
                    val parts = it.split("=", limit = 2)
                    parts[0] to parts.getOrNull(1)
                }
                Response(
                    timestamp = headerDate,
                    code = status.toInt(),
                    msg = params.stringParam("msg"),
                    key = params.stringParam("key"),
                    nwait = params.intParam("nwait"),
                    nnext = params.intParam("nnext"),
                    tps = params.decimalParam("tps"),
                    ttl = params.intParam("ttl"),
                    ip = params.stringParam("ip"),
                    port = params.intParam("port"),
                    vwrHtml = ParseUtils.toVwrHtml(params.stringParam("vwr_html")),
                    vwrType = params.stringParam("vwr_type"),
                    preBeginTs = params.longParam("pre_begin_ts"),
                    preEndTs = params.longParam("pre_end_ts"),
                    postBeginTs = params.longParam("post_begin_ts"),
                    postEndTs = params.longParam("post_end_ts"),
                    sticky = params.stringParam("sticky"),
                    liveMessage = ParseUtils.toLiveMessage(params.stringParam("live_message")),
                    chkEnterCnt = params.intParam("chk_enter_cnt")
                )
            } catch (e: Exception) {
                throw IllegalArgumentException("Invalid response format: $response")
            }
        }

        /**
         * Runs one request and retries only when isRetryable is set. With the client built by
         * configure, which sets expectSuccess, a non-2xx status throws and is retried like a
         * network error.
         */
        private suspend fun sendWithRetry(url: String, method: HttpMethod, useNetworkTimeout: Boolean, isRetryable: Boolean, opt: KeyOperation): HttpResponse {
            Logger.log("Sending ${opt.code} request. $url", LogLevel.DEBUG)

            // Wrapped in a lambda so that each attempt builds a fresh request against the current
            // client.
            val doRequest: suspend () -> HttpResponse = {
                HttpStatement(
                    builder = HttpRequestBuilder().apply {
                        url(url)
                        this.method = method
                    },
                    client = client
                ).execute()
            }

            // With retryCount 2, a retryable call makes at most 3 attempts, while a non-retryable
            // call makes exactly 1.
            val maxAttempts = if (isRetryable) retryCount + 1 else 1
            var lastException: Throwable? = null

            repeat(maxAttempts) { attempt ->
                val startTime = System.currentTimeMillis()
                var timeoutException: TimeoutCancellationException? = null
                var anyException: Exception? = null

                try {
                    // A successful attempt returns straight out of repeat, so reaching the code
                    // after this try means the attempt failed.
                    return if (useNetworkTimeout && networkTimeout != 0L) {
                        withTimeout(networkTimeout) { doRequest() }
                    } else {
                        doRequest()
                    }
                } catch (ex: TimeoutCancellationException) {
                    timeoutException = ex
                } catch (ex: CancellationException) {
                    throw ex
                } catch (ex: Exception) {
                    anyException = ex
                }

                if (timeoutException != null) {
                    val elapsedTime = System.currentTimeMillis() - startTime
                    // The first failure logs the URL. Later failures log the attempt number
                    // against retryCount, for example [1/2] on the second attempt.
                    val errorMessage = if (attempt > 0) {
                        "$elapsedTime ms, retrying... [${attempt}/$retryCount]"
                    } else {
                        "$elapsedTime ms: $url"
                    }
                    Logger.log("Timeout occurred after $errorMessage", LogLevel.WARN)
                    lastException = timeoutException
                } else {
                    // Not null here, because the try either returned or set exactly one of the two
                    // exception variables.
                    val ex = anyException!!
                    val errorMessage = if (attempt > 0) {
                        "\"${ex::class.java.simpleName}\", retrying... [${attempt}/$retryCount]"
                    } else {
                        "\"${ex::class.java.simpleName}\": $url"
                    }
                    Logger.log("Request failed with $errorMessage", LogLevel.WARN)
                    lastException = ex
                }
            }

            // The last attempt's exception is rethrown. The RuntimeException is reached only when
            // no attempt ran, as when retryCount is -1 for a retryable call.
            throw lastException ?: RuntimeException("HTTP request failed after $maxAttempts attempts: $url")
        }

        suspend fun refreshKey(key: String?, port: Int?, sticky: String?): Response {
            val opt = KeyOperation.REFRESH_KEY
            val url = buildUrl(opt.code, key, port, sticky = sticky)
            val response = sendWithRetry(url, HttpMethod.Get, true, true, opt)
            return parseQueueStatus(response.headers, response.body())
        }

        suspend fun renewKey(key: String?, port: Int?, sticky: String?): Response {
            val opt = KeyOperation.RENEW_KEY
            val url = buildUrl(opt.code, key, port, sticky = sticky)
            val response = sendWithRetry(url, HttpMethod.Get, true, true, opt)
            return parseQueueStatus(response.headers, response.body())
        }

        suspend fun requestKey(sid: String?, aid: String?, port: Int?, sticky: String?): Response {
            val opt = KeyOperation.REQUEST_KEY
            // Sends sid and aid in place of a key.
            val url = buildUrl(opt.code, sid = sid, aid = aid, port = port, sticky = sticky)
            val response = sendWithRetry(url, HttpMethod.Get, true, true, opt)
            return parseQueueStatus(response.headers, response.body())
        }

        suspend fun returnKey(key: String?, port: Int?, sticky: String?): Response {
            val opt = KeyOperation.RETURN_KEY
            val url = buildUrl(opt.code, key, port, sticky = sticky)
            // Sent once, without retries, unlike the other three operations.
            val response = sendWithRetry(url, HttpMethod.Get, true, false, opt)
            return parseQueueStatus(response.headers, response.body())
        }

        /**
         * Replaces the shared settings and the client for every later call in the process.
         */
        fun configure(serverUrl: String, networkTimeout: Long, retryCount: Int, userId: String?) {
            this@Companion.serverUrl = serverUrl
            this@Companion.networkTimeout = networkTimeout
            this@Companion.retryCount = retryCount
            this@Companion.userId = userId  // 사용자 ID 설정

            this@Companion.client = HttpClient(OkHttp) {
                // Makes non-2xx responses throw, which sendWithRetry counts as a failed attempt.
                expectSuccess = true

                install(HttpTimeout) {
                    // A networkTimeout of 0 means no timeout, as in sendWithRetry.
                    val timeout = if (networkTimeout != 0L) networkTimeout else HttpTimeoutConfig.INFINITE_TIMEOUT_MS
                    // The same limit applies to the whole request, to connecting and to gaps
                    // between socket reads, in addition to the withTimeout in sendWithRetry.
                    requestTimeoutMillis = timeout
                    connectTimeoutMillis = timeout
                    socketTimeoutMillis = timeout
                }
            }
        }
    }
}
