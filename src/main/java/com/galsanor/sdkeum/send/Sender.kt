/*
 * Builds telemetry payloads by combining the configured defaults with the most recently stored
 * session, event and view, then posts them as JSON arrays to one server URL. configure must run
 * before any collect or flush call, because default and serverUrl are lateinit and reading them
 * earlier throws. The set methods only record state, and the collect methods read that state. Each
 * collect method wraps its model in a one-element list and hands the JSON to postJson, which sends
 * it on an IO coroutine. Resources instead accumulate in resourceBuffer until flushResources sends
 * them together.
 */
package com.galsanor.sdkeum.send

import analytics.LogLevel
import app.model2.EventModel
import app.model2.SessionInfo
import app.model2.ViewInfo
import app.error.ErrorInfo
import java.net.ConnectException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import util.Logger
import model.send.SendErrorModel
import model.send.SendResourceModel
import model.send.SendSessionModel
import model.send.SendViewModel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import telemetry.model.Defaults

object Sender {
    private lateinit var default: Defaults
    private lateinit var serverUrl: String
    /**
     * Read by collectView and collectError; it stays null until setSession is called, and that
     * null is passed into the payload as is.
     */
    private var session: SessionInfo? = null
    private var recentEvent: EventModel? = null
    private var recentView: ViewInfo? = null

    private val client = OkHttpClient() // HTTP 클라이언트
    /**
     * Nothing in this object adds entries here; outside callers append them, and only
     * flushResources empties the buffer.
     */
    val resourceBuffer: MutableList<SendResourceModel> = mutableListOf()

    private fun sendError(error: SendErrorModel) { // Error 객체를 RESTful하게 전송
        val data: List<SendErrorModel> = listOf(error)
        // Error 객체를 JSON으로 직렬화
        val jsonString = Json.encodeToString(data)
        Logger.log("[SND] Parsed Error into JSON. $jsonString", LogLevel.DEBUG)
        postJson(jsonString)
    }

    private fun sendSession(session: SendSessionModel) { // Session 객체를 RESTful하게 전송
        val data: List<SendSessionModel> = listOf(session)
        // Session 객체를 JSON으로 직렬화
        val jsonString = Json.encodeToString(data)
        Logger.log("[SND] Parsed Session into JSON. $jsonString", LogLevel.DEBUG)
        postJson(jsonString)
    }

    private fun sendView(view: SendViewModel) { // View 객체를 RESTful하게 전송
        val data: List<SendViewModel> = listOf(view)
        // View 객체를 JSON으로 직렬화
        val jsonString = Json.encodeToString(data)
        Logger.log("[SND] Parsed View into JSON. $jsonString", LogLevel.DEBUG)
        postJson(jsonString)
    }

    /**
     * The request is built on the calling thread, so serverUrl must already be set. The call then
     * runs in a fresh IO-dispatched scope, so this method returns before any response arrives, and
     * failures are only logged, never rethrown to the caller.
     */
    private fun postJson(jsonString: String) {
        val requestBody = jsonString.toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url(serverUrl)
            .post(requestBody)
            .build()
        CoroutineScope(Dispatchers.IO).launch {
            // ConnectException is caught before the general Exception handler so connection
            // failures get their own message. Both handlers only log, and a non-2xx response is
            // logged at DEBUG rather than treated as an error.
            try {
                client.newCall(request).execute().use { response -> // 요청 수행

                    if (response.isSuccessful) {
                        Logger.log("[SND] Data sent successfully. Response status ${response.code}.", LogLevel.DEBUG)
                    } else {
                        Logger.log("[SND] Data sent failed. Response status ${response.code}.", LogLevel.DEBUG)
                    }
                }
            } catch (e: ConnectException) {
                Logger.log("[SND] Server connection failed. ${e.localizedMessage}", LogLevel.ERROR)
            } catch (e: Exception) {
                Logger.log("[SND] Error during transfer. ${e.localizedMessage}", LogLevel.ERROR)
            }
        }
    }

    /**
     * The buffer is encoded before it is cleared, and postJson keeps the finished string, so
     * clearing right after does not change what is sent. An empty buffer still posts an empty JSON
     * array.
     */
    fun flushResources() {
        val jsonString = Json.encodeToString(resourceBuffer)
        Logger.log("[SND] Parsed Resource into JSON. $jsonString", LogLevel.DEBUG)
        postJson(jsonString)
        resourceBuffer.clear()
    }

    fun configure(serverUrl: String, default: Defaults) {
        this.serverUrl = serverUrl
        this.default = default
    }

    fun setSession(sessionModel: SessionInfo) {
        this.session = sessionModel
    }

    fun setRecentEvent(event: EventModel) {
        this.recentEvent = event
    }

    fun setRecentView(view: ViewInfo) {
        this.recentView = view
    }

    fun collectSession(session: SessionInfo) {
        // The session here is the argument, not the one stored by setSession. recentEvent
        // may still be null.
        val sendSessionModel = SendSessionModel(
            stc = default.stc,
            client = default.client,
            device = default.device,
            native = default.native,
            os = default.os,
            event = recentEvent,
            session = session
        )
        Logger.log("[SND] Receive Session from Sender. $sendSessionModel", LogLevel.DEBUG)
        sendSession(sendSessionModel)
    }

    fun collectView(view: ViewInfo) {
        val sendViewModel = SendViewModel(
            stc = default.stc,
            client = default.client,
            device = default.device,
            native = default.native,
            os = default.os,
            event = recentEvent,
            session = session,
            view = view
        )
        Logger.log("[SND] Receive View from Sender. $sendViewModel", LogLevel.DEBUG)
        sendView(sendViewModel)
    }

    /**
     * Unlike the other collect methods, this also attaches recentView, so an error carries the
     * last view passed to setRecentView, or null if none was set.
     */
    fun collectError(error: ErrorInfo) {
        val sendErrorModel = SendErrorModel(
            stc = default.stc,
            client = default.client,
            device = default.device,
            native = default.native,
            os = default.os,
            event = recentEvent,
            session = session,
            view = recentView,
            error = error
        )
        Logger.log("[SND] Receive Error from Sender. $sendErrorModel", LogLevel.DEBUG)
        sendError(sendErrorModel)
    }
}
