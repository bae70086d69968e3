/*
 * Links the app to a bizMOBViewer room over socket.io so that a remote viewer can call native
 * plugins on the device. connect creates the socket once. Once it is connected, connect either
 * asks the server to create a room, when bizMOBViewerRoom is -1, or calls joinRoom. joinRoom
 * registers the joinFail, callPlugin and welcome handlers and then emits join. On welcome the
 * device answers with its info, its plugin list and its socket id, and callPlugin results go to
 * the listener from setResultListener. The room and on/off state live in the shared AppConfig
 * storage, which disconnect resets and saves.
 */
package com.galvetia.bizmob.core.util

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.log.AppLog
import app.log.JsEventDispatcher
import app.resource2.ResourceIds
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.PluginExecutor
import com.galvetia.bizmob.core.view.networksetting.NetworkSettingActivityHolder
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import app.config.AppConfig
import json.*
import json.JsonArray
import json.JsonObject2
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class ViewerConnection(context: Context) : JsEventDispatcher {
    private val TAG = ViewerConnection::class.java.simpleName
    private var socket: Socket? = null
    private val SOCKET_EVENT_NAME_CREATE = "create"
    private val SOCKET_EVENT_NAME_JOIN = "join"
    private val SOCKET_EVENT_NAME_FAIL = "joinFail"
    private val SOCKET_EVENT_NAME_WELCOME = "welcome"
    private val SOCKET_EVENT_NAME_CALLPLUGIN = "callPlugin"

    // socket.io
    private val manager: BMCManager = BMCManager
    /**
     * Shared storage holding bizMOBViewerOn and bizMOBViewerRoom; connect and joinRoom read it,
     * and disconnect writes it back.
     */
    private val model: AppConfig = manager.getStorage()!!

    // The viewer service's address: the "bizMOBViewerUrl" setting as the connection is made, else
    // the default
    private val serverUrl get() = model.getString("bizMOBViewerUrl") ?: "http://viewer.example:3000"
    private var resultListener: JsEventDispatcher.ResultListener? = null
    private var mContext: Context?

    init {
        mContext = context
    }

    /**
     * Adds the listener only when none exists for the event, so repeated joinRoom calls don't
     * stack handlers; after disconnect's off(), the check lets them be added again.
     */
    private fun addEvent(eventName: String, listener: Emitter.Listener) {
        AppLog.debug(TAG, "addEvent $eventName")
        socket?.run {
            if (!hasListeners(eventName)) {
                on(eventName, listener)
            }
        }
    }

    private fun showServerError() {
        // Reached through a main-looper Handler from the socket callback, since a Toast must be
        // shown on a Looper thread.
        Toast.makeText(mContext!!, "bizMOBViewer 서버 에러", Toast.LENGTH_SHORT).show()
        NetworkSettingActivityHolder.getNetworkSettingActivity()?.resetViewerRoom()
    }

    private fun buildDeviceInfo(): JsonObject2 {
        // Stays empty when mContext is null; otherwise appName comes from the app_name string
        // resource and the rest from the package and Build.
        val data = JsonObject2()
        mContext?.run {
            val appName = this.getString(ResourceIds.getStringId(mContext!!, "app_name"))
            val appId = this.packageName
            val os = "Android"
            val osVersion = Build.VERSION.RELEASE
            val deviceName = Build.MODEL
            val logLevel = JsonArray()
                .put("Filter")
                .put("Debug")
                .put("Error")
                .put("Info")
                .put("Verbose")
                .put("Warn")
            data.put("appName", appName).put("appId", appId).put("os", os).put("osVersion", osVersion)
                .put("deviceName", deviceName).put("logLevel", logLevel)
        }
        return data
    }

    private fun buildPluginList(): JsonArray {
        val data = JsonArray()
        mContext?.run {
            val resources = this.resources
            // The bizmob_interfaces XML resource must exist, because getIdentifier gives 0 for a
            // missing one and getXml then throws.
            val id =
                resources.getIdentifier("bizmob_interfaces", "xml", this.packageName)
            val xml = this.resources.getXml(id)
            // Starting at -1 makes the first pass match nothing and only advance to the first
            // event; every later start tag named plugin adds {"id": key, "param": {}}.
            var eventType = -1
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val json = JsonObject2()
                if (eventType == XmlPullParser.START_TAG && xml.name == "plugin") {
                    val key = xml.getAttributeValue(null, "key")
                    json.put("id", key)
                        .put("param", JsonObject2())
                    data.put(json)
                }
                try {
                    eventType = xml.next()
                } catch (e: XmlPullParserException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return data
    }

    override fun connect(listener: JsEventDispatcher.ConnectCallback) {
        // create instance
        if (socket == null) {
            val options = IO.Options().apply {
                reconnection = true
            }
            // socket is never cleared in this class, so serverUrl is read only by the first
            // connect, and later calls reuse that socket.
            socket = IO.socket(serverUrl, options)
        }
        // socket 연결
        if (model.bizMOBViewerOn) {
            val result = JsonObject2()
            socket?.run {
                if (!connected()) {
                    // SOCKET EVENT - success connect
                    // 연결 성공시 create 요청
                    on("connect", Emitter.Listener { _ ->
                        AppLog.debug(TAG, "connect success")
                        AppLog.debug(TAG, "socket.id : ${socket?.id()}")

                        // A room of -1 means none is assigned yet, so the server is asked to
                        // create one, and the roomName it returns is passed to the network setting
                        // screen if that screen is open.
                        if (model.bizMOBViewerRoom == -1) {
                            addEvent(SOCKET_EVENT_NAME_CREATE, Emitter.Listener { args ->
                                val data = args[0] as? JsonObject2 ?: return@Listener
                                AppLog.debug(
                                    TAG,
                                    "eventName : $SOCKET_EVENT_NAME_CREATE, data : $data"
                                )
                                val roomName = data.get("roomName").toString()
                                NetworkSettingActivityHolder.getNetworkSettingActivity()
                                    ?.setViewerRoom(roomName)
                            })
                            // create 요청 api
                            val req = JsonObject2()
                            socket?.emit(
                                SOCKET_EVENT_NAME_CREATE,
                                req
                            )
                        } else {
                            joinRoom(listener)
                        }
                    })

                    // SOCKET EVENT - fail connect
                    on("connect_error", Emitter.Listener { _ ->
                        AppLog.debug(TAG, "connect error")
                        // The failure is reported to the caller first; then the toast is posted to
                        // the main thread and everything is torn down.
                        result.put("result", false)
                        listener.onResult(result)
                        Handler(Looper.getMainLooper()).post { showServerError() }
                        // The qualifier is needed because inside socket.run an unqualified
                        // disconnect would call Socket.disconnect and skip resetting storage.
                        this@ViewerConnection.disconnect()
                    })
                    // This is Socket.connect on the run receiver, which starts the connection that
                    // fires the handlers above.
                    connect()
                }
            }
        }
    }

    override fun setResultListener(listener: JsEventDispatcher.ResultListener) {
        resultListener = listener
    }

    override fun emit(event: String, data: JsonObject2) {
        socket?.emit(event, data)
    }

    override fun disconnect() {
        AppLog.debug(TAG, "disconnect")
        // Clearing bizMOBViewerOn and setting the room to -1 makes later connect calls do nothing
        // until the viewer is switched on again, and the next connection then creates a new room.
        model.bizMOBViewerOn = false
        model.bizMOBViewerRoom = -1
        model.update(model)
        model.save()
        socket?.run {
            // off removes every listener, so handlers from this session cannot fire on a later
            // connection.
            off()
            disconnect()
        }
    }

    fun joinRoom(listener: JsEventDispatcher.ConnectCallback) {
        // Without an assigned room nothing is registered or emitted, and the callback is never
        // called.
        if (model.bizMOBViewerRoom == -1) return

        // EVENT - fail
        // join 요청에 대한 응답 이벤트, 실패시 동작하는 함수
        addEvent(SOCKET_EVENT_NAME_FAIL, Emitter.Listener { args ->
            val data = args[0] as? JsonObject2 ?: return@Listener
            AppLog.debug(TAG, "eventName : $SOCKET_EVENT_NAME_FAIL, data : $data")
            // This calls ViewerConnection.disconnect, so a failed join also switches the viewer
            // off and clears the stored room.
            disconnect()
        })

        // EVENT - call plugin
        // emulator 에서 native code 실행시키는 이벤트
        addEvent(SOCKET_EVENT_NAME_CALLPLUGIN, Emitter.Listener { args ->
            val data = args[0] as? JsonObject2 ?: return@Listener
            AppLog.debug(TAG, "eventName : $SOCKET_EVENT_NAME_CALLPLUGIN, data : $data")

            // A missing id becomes the empty string and a missing param becomes an empty object
            // before the call goes to BMCManager.executeNativeCall.
            var id = ""
            var param = JsonObject2()
            if (data.has("id")) {
                id = data.getString("id")
            }
            if (data.has("param")) {
                param = data.getJsonObject("param")
            }

            val req = JsonObject2()
            req.put("id", id)
                .put("param", param)

            BMCManager.executeNativeCall(id, req, object : PluginExecutor {
                override fun execute(
                    resultId: String,
                    callback: String,
                    data: JsonObject2
                ) {
                    AppLog.debug(TAG, "resultCallback id : $id, data : $data")
                    // The plugin result goes only to the listener from setResultListener; if none
                    // was set, it is dropped.
                    resultListener?.onResultData(data)
                }
            })
        })

        // EVENT - on connect
        // join 요청에 대한 응답 이벤트, 성공시 동작하는 함수
        addEvent(SOCKET_EVENT_NAME_WELCOME, Emitter.Listener { args ->
            val data = args[0] as? JsonObject2
            AppLog.debug(TAG, "eventName : $SOCKET_EVENT_NAME_WELCOME, data : $data")
            var socketId = ""
            if (data!!.has("socketId")) {
                socketId = data.getString("socketId")
            }

            // welcome 요청 api
            val req = JsonObject2()
            req.put("deviceInfo", buildDeviceInfo())
                .put("plugins", buildPluginList())
                .put("socketId", socketId)
            AppLog.debug(TAG, "welcome req data : $req")
            socket?.emit(
                SOCKET_EVENT_NAME_WELCOME,
                req
            )
        })

        // join 요청 api
        val req = JsonObject2()
        req.put("roomName", model.bizMOBViewerRoom)
            .put("result", true)
        socket?.emit(
            SOCKET_EVENT_NAME_JOIN,
            req
        )

        // The callback receives the join request itself right after the emit, without waiting for
        // welcome or joinFail.
        listener.onResult(req)
    }
}
