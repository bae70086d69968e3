// Stand-in for the monitoring (EUM) server, which can't be had: a loopback HTTP server on the port
// that src/main/res/values/monitoring.xml names, answering what the app's monitoring SDK calls.
//   GET  /eum/setting?ts=…  the setting that the data folder holds, setting.json (e.g.
//                           {"eumEnable": true}); without that file monitoring is off.
//   POST /eum/collect       a JSON array of records (session, view, error, resources): each record
//                           is kept as one line of collected.jsonl in the data folder, and handed
//                           to `received`.
package monitoringserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class MonitoringServer(val dataDir: File, port: Int = 8089, private val received: (JSONObject) -> Unit = {}) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The setting that the data folder holds. */
    val setting: JSONObject
        get() = File(dataDir, "setting.json").takeIf { it.exists() }?.let { JSONObject(it.readText()) }
            ?: JSONObject().put("eumEnable", false)

    init {
        server.createContext("/eum/setting") { answer(it, 200, setting.toString()) }
        server.createContext("/eum/collect") { exchange ->
            val records = JSONArray(exchange.requestBody.readBytes().decodeToString())
            synchronized(this) {
                dataDir.mkdirs()
                for (i in 0 until records.length()) {
                    File(dataDir, "collected.jsonl").appendText("${records.getJSONObject(i)}\n")
                    received(records.getJSONObject(i))
                }
            }
            answer(exchange, 200, "")
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
