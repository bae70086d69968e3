// Stand-in for the traffic-queue server, which can't be had: a loopback HTTP server that answers
// the client's GET /ts.wseq?opcode=… calls (5101 request, 5002 renew, 5003 refresh, 5004 return a
// key) in the "<code>:name=value&…" text form, and serves the wait page. It keeps a real queue:
// at most `limit` keys are in at once, the rest wait in line (code 201 with the count ahead), and
// each returned key lets the head of the line in (code 200 on its next renew).
package queueserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder

class QueueServer(port: Int = 0, private val limit: Int = 1, private val ttl: Int = 1) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"
    private val inside = LinkedHashSet<String>()
    private val line = ArrayList<String>()
    private val admitted = ArrayList<Long>()
    private var issued = 0

    init {
        server.createContext("/") { exchange ->
            val reply = if (exchange.requestURI.path == "/ts.wseq") answer(params(exchange)) else PAGE
            val bytes = reply.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    fun waitingCount() = line.size

    @Synchronized
    fun insideCount() = inside.size

    private fun params(exchange: HttpExchange) = (exchange.requestURI.rawQuery ?: "").split("&")
        .map { it.split("=", limit = 2) }
        .associate { it[0] to URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }

    @Synchronized
    private fun answer(query: Map<String, String>): String {
        val key = query["key"]
        return when (query["opcode"]) {
            "5101" -> {
                val newKey = "K${++issued}-${query["sid"]}-${query["aid"]}"
                line += newKey
                admit()
                status(newKey)
            }
            "5002" -> if (key in inside || key in line) status(key!!) else "500:msg=unknown+key"
            "5003" -> if (key in inside) status(key!!) else "500:msg=key+not+in+use"
            "5004" -> if (inside.remove(key) || line.remove(key)) {
                admit()
                "200:msg=returned"
            } else "500:msg=unknown+key"
            else -> "400:msg=bad+opcode"
        }
    }

    private fun admit() {
        while (inside.size < limit && line.isNotEmpty()) {
            inside += line.removeAt(0)
            admitted += System.currentTimeMillis()
        }
    }

    private fun status(key: String): String {
        val common = "key=$key&ttl=$ttl&port=$port"
        if (key in inside) return "200:$common&nwait=0&nnext=0"
        val ahead = line.indexOf(key)
        admitted.removeAll { it < System.currentTimeMillis() - 60_000 }
        val page = URLEncoder.encode("$url/vwr.html", "UTF-8")
        return "201:$common&nwait=$ahead&nnext=${line.size - ahead - 1}&tps=${admitted.size / 60.0}" +
            "&vwr_type=basic&vwr_html=$page"
    }

    private companion object {
        const val PAGE = "<html><head><title>Waiting</title></head><body>" +
            "<p>Ahead of you: <span id=\"vwr-ahead\"></span>, behind: <span id=\"vwr-behind\"></span></p>" +
            "<p>Expected wait: <span id=\"vwr-wait-time\"></span></p><div id=\"vwr-progress\"></div>" +
            "<p id=\"vwr-countdown\"></p><p id=\"vwr-event-time\"></p><p id=\"vwr-live-message\"></p>" +
            "<button id=\"vwr-close\">Close</button></body></html>"
    }
}
