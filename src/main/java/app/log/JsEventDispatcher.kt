/*
 * Declares a connection that carries named JSON events. connect reports its outcome to a
 * ConnectCallback, emit sends an event, and a ResultListener set later receives plugin results.
 */
package app.log

import json.JsonObject2

/**
 * Where AppLog sends its lines and the page's console messages: the developer's viewer link
 * (ViewerConnection) outside release builds.
 */
interface JsEventDispatcher {
    fun connect(listener: ConnectCallback)

    fun emit(event: String, data: JsonObject2)

    fun disconnect()

    /**
     * dispatch and send are default aliases of emit, so an implementer needs only emit and all
     * three routes behave the same.
     */
    fun dispatch(event: String, data: JsonObject2) = emit(event, data)

    fun send(event: String, data: JsonObject2) = emit(event, data)

    fun setResultListener(listener: ResultListener)

    /** Told the outcome of a connect or a room join. */
    interface ConnectCallback {
        fun onResult(resultData: JsonObject2)
    }

    /** Told the results of the plugins that the viewer runs. */
    interface ResultListener {
        fun onResultData(resultData: JsonObject2)
    }
}
