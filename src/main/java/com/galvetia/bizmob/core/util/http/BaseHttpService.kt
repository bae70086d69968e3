/*
 * Builds Retrofit service proxies on OkHttp clients that share process-wide timeout settings and a
 * cookie store kept in the companion. Each create call makes a new CookieManager over the current
 * cookie store, publishes it through setCookieManager and builds a fresh client, so the timeout
 * and cookie-store setters only affect services created afterwards. createService takes explicit
 * timeouts, while createSecureService uses the general timeouts, the platform default trust store
 * and an interceptor that copies a JSON header onto every request.
 */
package com.galvetia.bizmob.core.util.http

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.net.CookieManager
import java.net.CookieStore
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import json.*
import json.JsonObject2
import okhttp3.Interceptor
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

abstract class BaseHttpService {

    companion object {

        /**
         * All timeouts are in milliseconds; the general pair defaults to 5 s connect and 60 s
         * read, the file pair to 3 s and 30 s.
         */
        private var CONNECTION_TIMEOUT: Long = 5000L
        private var SOCKET_TIMEOUT: Long = 60000L

        private var FILE_CONNECTION_TIMEOUT: Long = 3000L
        private var FILE_SOCKET_TIMEOUT: Long = 30000L

        fun getConnectionTimeout() = CONNECTION_TIMEOUT

        fun getSocketTimeout() = SOCKET_TIMEOUT

        fun getFileConnectionTimeout() = FILE_CONNECTION_TIMEOUT

        fun getFileSocketTimeout() = FILE_SOCKET_TIMEOUT

        fun setConnectionTimeout(timeout: Long) {
            CONNECTION_TIMEOUT = timeout
        }

        fun setSocketTimeout(timeout: Long) {
            SOCKET_TIMEOUT = timeout
        }

        fun setFileConnectionTimeout(timeout: Long) {
            FILE_CONNECTION_TIMEOUT = timeout
        }

        fun setFileSocketTimeout(timeout: Long) {
            FILE_SOCKET_TIMEOUT = timeout
        }

        @JvmField
        var CALLED_LOGIN = false

        private var cookieManager: CookieManager? = null

        /**
         * When this is null, each new CookieManager gets its own in-memory store, so services only
         * share cookies if a store is set before they are created.
         */
        private var cookieStore: CookieStore? = null

        fun getCookieManager(): CookieManager? {
            return cookieManager
        }

        fun setCookieManager(cookieManager: CookieManager?) {
            Companion.cookieManager = cookieManager
        }

        fun getCookieStore(): CookieStore? {
            return cookieStore
        }

        fun setCookieStore(cookieStore: CookieStore?) {
            Companion.cookieStore = cookieStore
        }

        /**
         * Lenient Gson accepts slightly malformed JSON in responses. Retrofit rejects a base URL
         * whose path does not end in "/", so url must end with a slash.
         */
        protected fun buildRetrofit(url: String, okHttpClient: OkHttpClient): Retrofit {
            val gson: Gson = GsonBuilder()
                    .setLenient()
                    .create()

            val restAdapter: Retrofit = Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(okHttpClient)
                    .build()

            return restAdapter
        }

        @JvmStatic
        protected fun createService(serviceClass: Class<*>, baseUrl: String, connectionTimeout: Long, socketTimeout: Long): Any {
            // The newest manager replaces the published one, so getCookieManager only returns the
            // manager of the most recently created service.
            val manager = CookieManager(getCookieStore(), null)
            setCookieManager(manager)

            val builder: OkHttpClient = OkHttpClient.Builder()
                    .connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(socketTimeout, TimeUnit.MILLISECONDS)
                    .cookieJar(JavaNetCookieJar(manager))
                    .build()

            val retrofit = buildRetrofit(baseUrl, builder)

            return retrofit.create(serviceClass)
        }

        @JvmStatic
        @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
        protected fun createSecureService(serviceClass: Class<*>, baseUrl: String, header: JsonObject2?): Any {
            val manager = CookieManager(getCookieStore(), null)
            setCookieManager(manager)

            // Initialising with a null KeyStore makes the factory use the system's default trusted
            // certificates; the first trust manager is then given to OkHttp as the X509 manager
            // together with the socket factory.
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers = trustManagerFactory.trustManagers

            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, trustManagers, SecureRandom())

            val builder: OkHttpClient = OkHttpClient.Builder()
                    .connectTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                    .readTimeout(getSocketTimeout(), TimeUnit.MILLISECONDS)
                    .cookieJar(JavaNetCookieJar(manager))
                    .addInterceptor(Interceptor { chain ->
                        // 전달된 header의 모든 항목을 요청 헤더로 추가
                        val requestBuilder = chain.request().newBuilder()
                        header?.let {
                            // Header entries are read each time a request is sent, not when the
                            // service is built, so later changes to the same JsonObject2 reach
                            // later requests.
                            for (key in it.keys()) {
                                val k = key.toString()
                                val v = it.getString(key.toString())
                                // addHeader appends rather than replaces, so a name already
                                // present on the request is sent twice.
                                requestBuilder.addHeader(k, v)
                            }
                        }
                        chain.proceed(requestBuilder.build())
                    })
                    .sslSocketFactory(sslContext.socketFactory, trustManagers[0] as X509TrustManager)
                    .build()

            val retrofit = buildRetrofit(baseUrl, builder)

            return retrofit.create(serviceClass)
        }
    }
}
