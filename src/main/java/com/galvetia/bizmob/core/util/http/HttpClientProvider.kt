/*
 * Holds a single Apache HttpClient that is configured once, when the object is first accessed,
 * with HTTP/1.1, UTF-8 content, pooled thread-safe connections and a shared cookie store.
 * getHttpClient returns that same instance every time, so all callers share its connection pool,
 * cookies and timeouts.
 */
package com.galvetia.bizmob.core.util.http

import org.apache.http.HttpResponse
import org.apache.http.HttpVersion
import org.apache.http.client.CookieStore
import org.apache.http.client.HttpClient
import org.apache.http.client.protocol.ClientContext
import org.apache.http.conn.ClientConnectionManager
import org.apache.http.conn.params.ConnManagerParams
import org.apache.http.conn.params.ConnPerRouteBean
import org.apache.http.conn.scheme.PlainSocketFactory
import org.apache.http.conn.scheme.Scheme
import org.apache.http.conn.scheme.SchemeRegistry
import org.apache.http.conn.ssl.SSLSocketFactory
import org.apache.http.impl.client.AbstractHttpClient
import org.apache.http.impl.client.BasicCookieStore
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager
import org.apache.http.params.BasicHttpParams
import org.apache.http.params.HttpConnectionParams
import org.apache.http.params.HttpProtocolParams
import org.apache.http.protocol.BasicHttpContext
import org.apache.http.protocol.HttpContext

object HttpClientProvider {

    private const val MAX_TOTAL_CONNECTIONS = 20
    private const val CONNECTION_TIMEOUT = 30000
    private var SOCKET_TIMEOUT = 60000
    private const val HTTP_PORT = 80

    private var httpClient: HttpClient
    private var localContext: HttpContext
    private var cookieStore: CookieStore

    init {
        val params = BasicHttpParams()
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1)
        HttpProtocolParams.setContentCharset(params, "UTF-8")
        // Turning off Expect: 100-continue sends POST bodies straight away instead of waiting for
        // the server's interim reply.
        HttpProtocolParams.setUseExpectContinue(params, false)
        // The pool allows 20 connections in total and 5 per host route, so a sixth concurrent
        // request to one host waits for a free connection.
        ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS)
        ConnManagerParams.setMaxConnectionsPerRoute(params, ConnPerRouteBean(5))
        // The connect timeout is 30 s and the read timeout 60 s, both in milliseconds;
        // SOCKET_TIMEOUT is read only here, during init.
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT)
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT)
        val schemeRegistry = SchemeRegistry()
        schemeRegistry.register(Scheme("http", PlainSocketFactory.getSocketFactory(), HTTP_PORT))
        val sslSocketFactory = SSLSocketFactory.getSocketFactory()
        sslSocketFactory.hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
        schemeRegistry.register(Scheme("https", sslSocketFactory, 443))
        // The thread-safe manager lets the one client be used from several threads at once.
        val cm: ClientConnectionManager = ThreadSafeClientConnManager(params, schemeRegistry)
        cookieStore = BasicCookieStore()
        localContext = BasicHttpContext()
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore)
        httpClient = DefaultHttpClient(cm, params)
        (httpClient as AbstractHttpClient).setKeepAliveStrategy(object : DefaultConnectionKeepAliveStrategy() {
            override fun getKeepAliveDuration(response: HttpResponse, context: HttpContext): Long {
                // 서버가 지정하지 않으면 5초
                var keepAlive = super.getKeepAliveDuration(response, context)
                // The base strategy returns -1 when the response carries no Keep-Alive timeout,
                // which would otherwise keep idle connections open indefinitely.
                if (keepAlive == -1L) {
                    keepAlive = 5000
                }
                return keepAlive
            }
        })
        (httpClient as AbstractHttpClient).setCookieStore(cookieStore)
    }

    @JvmStatic
    fun getHttpClient(): HttpClient {
        return httpClient
    }
}
