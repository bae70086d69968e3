/*
 * Fetches a remote settings document and, only when its eumEnable flag is true, sets up the SDK
 * once. initialize returns at once and does its work on a background coroutine: it calls
 * requestSettings, then initializeSdk, and always ends by logging a JSON result through
 * logInitInfo. initializeSdk builds the shared Defaults, hands them to Sender, registers lifecycle
 * trackers and enables resource and crash tracking. The flags alreadyInitialized and eumEnable are
 * shared between callers and written from that background coroutine.
 */
package com.galsanor.sdkeum

import android.app.Application
import analytics.LogLevel
import app.model2.ResultModel
import util.Logger
import com.galsanor.sdkeum.send.Sender
import device.ClientInfoBuilder
import device.ConnectionInfoCollector
import device.DeviceInfoCollector
import device.OsInfoCollector
import device.SdkInfoCollector
import java.net.ConnectException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import telemetry.model.Defaults
import tracking.CrashHandler
import tracking.ResourceTracker
import tracking.SessionTracker
import tracking.ViewTracker

object EumSdk {
    /**
     * Becomes true only at the end of a successful initializeSdk; initialize reads it without
     * taking the lock.
     */
    private var alreadyInitialized = false
    /**
     * Parent job of every coroutine launched by initialize; nothing in this object cancels it.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Default + job)

    private lateinit var defaultData: Defaults
    private var isSuccess: Boolean = false

    /**
     * Holds the flag from the most recent settings fetch.
     */
    private var eumEnable: Boolean = false

    /**
     * Gives true only for a successful HTTP response whose JSON body has eumEnable true. A
     * non-success status, a failed connection, a missing key or bad JSON (both throw and are
     * caught below) and a null body all give false.
     */
    private suspend fun requestSettings(settingUrl: String) : Boolean = withContext(Dispatchers.Default) {
        try {
            // A new client is built on every call, and callTimeout limits the whole call, connect
            // and read together, to one second.
            val call = OkHttpClient.Builder()
                .callTimeout(1000, TimeUnit.MILLISECONDS)
                .build()
                .newCall(Request.Builder().url(settingUrl).build())

            // use closes the response even when an early return leaves the block.
            call.execute().use {
                if (!it.isSuccessful) {
                    Logger.log("[INI] Fetch failed. ${it.code} ${it.message}", LogLevel.ERROR)
                    return@withContext false
                }
                it.body?.string()?.let { body ->
                    val eumEnable = JSONObject(body).getBoolean("eumEnable")
                    if (eumEnable) Logger.log("[INI] EUM is on. Console displays EUM.", LogLevel.DEBUG)
                    else Logger.log("[INI] EUM is off. Please check on/off in console window.", LogLevel.DEBUG)

                    return@withContext eumEnable
                }
            }
        } catch (e: ConnectException) {
            // This handler comes before the general Exception handler because ConnectException is
            // a subclass of it.
            Logger.log("[INI] Server issue. Settings not loaded. ${e.localizedMessage}", LogLevel.ERROR)
            return@withContext false

        } catch (e: Exception) {
            Logger.log("[INI] Error fetching Settings. ${e.message}", LogLevel.ERROR)
            return@withContext false
        }
        // Reached only when the response body is null.
        return@withContext false
    }

    fun initialize(application: Application,
                   clientId: String,
                   serverUrl: String,
                   settingUrl: String,
                   logcat: Boolean,
                   trackResource: Boolean
    ) {
        // The flag is set only after the setup finishes, so a second call made while the first
        // fetch is still running, or after a fetch that returned false, goes on to fetch again.
        if (alreadyInitialized) {
            Logger.log("[INI] EUM is already initialized.", LogLevel.DEBUG)
            logInitInfo(false)
            return
        }

        configureLogger(logcat)

        scope.launch {
            try {
                // Adding the current time as ts makes each request URL differ from the last.
                val dest = "$settingUrl?ts=${System.currentTimeMillis()}"
                eumEnable = requestSettings(dest)
                if (eumEnable) {
                    initializeSdk(application, clientId, serverUrl, trackResource)
                }

                // Reports the fetched flag, not a separate record of whether setup ran.
                logInitInfo(eumEnable)
            } catch (e: Exception) {
                Logger.log("[INI] Initialization failed. ${e.message}", LogLevel.ERROR)
                logInitInfo(false)
            }
        }
    }

    // Two quick calls may both fetch their settings; only the first sets the SDK up.
    @Synchronized
    private fun initializeSdk(application: Application, clientId: String, serverUrl: String, trackResource: Boolean) {
        // Checked while holding this object's lock, so a caller that waited for the lock returns
        // here once the first caller has finished.
        if (alreadyInitialized) return
        // Defaults must be complete before Sender.configure receives it.
        defaultData = Defaults(SdkInfoCollector().collect(),
            ClientInfoBuilder(clientId).toClientInfo(),
            DeviceInfoCollector(application).getDeviceInfo(),
            ConnectionInfoCollector(application).getConnectionInfo(),
            OsInfoCollector().getOsInfo()
        )

        Sender.configure(serverUrl, defaultData)

        application.registerActivityLifecycleCallbacks(SessionTracker.ActivityLifecycleTracker())
        application.registerActivityLifecycleCallbacks(ViewTracker.ActivityViewCallbacks())

        ResourceTracker.setEnabled(trackResource)
        // Referencing the object forces its initialization
        CrashHandler

        // Both flags are set last, so an exception thrown above leaves them false, and
        // initialize's catch logs the failure.
        isSuccess = true
        alreadyInitialized = true
        Logger.log("[INI] Initialization Success. $defaultData", LogLevel.DEBUG)
    }

    private fun configureLogger(enable: Boolean) {
        Logger.setEnabled(enable)
    }

    private fun logInitInfo(enable: Boolean) {
        // The reported version is a fixed string in this code.
        val initInfo = Json.encodeToString(ResultModel.serializer(), ResultModel(
            isSuccess = enable,
            version = "1.0.1"
        ))
        Logger.log("[INI] $initInfo", LogLevel.DEBUG)
    }
}
