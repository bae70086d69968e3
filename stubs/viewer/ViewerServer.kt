// Stand-in for the developer's viewer, the desktop program that the app's ViewerConnection joins
// over socket.io, which can't be had: a loopback socket.io server (the served netty-socketio) with
// only the events that ViewerConnection uses. "create" hands out a numbered room; "join" to such a
// room puts the app in it and answers "welcome" with its socket id, to any other "joinFail"; the
// app's "welcome" (its device and plugins) is printed, and then the remote call given to the
// stand-in, if any, goes to the room as "callPlugin"; each "log" line of the app is printed, the
// call's reply among them.
package viewer

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger

class ViewerServer(private val call: String? = null, private val out: (String) -> Unit = ::println) {
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val server = SocketIOServer(Configuration().apply { hostname = "127.0.0.1"; port = this@ViewerServer.port })
    private val rooms = AtomicInteger()

    init {
        server.addEventListener("create", Map::class.java) { client, _, _ ->
            val room = rooms.incrementAndGet()
            out("viewer room $room")
            client.sendEvent("create", mapOf("roomName" to room.toString()))
        }
        server.addEventListener("join", Map::class.java) { client, data, _ ->
            val room = data["roomName"].toString()
            if (room.toIntOrNull() in 1..rooms.get()) {
                out("viewer join $room")
                client.joinRoom(room)
                client.sendEvent("welcome", mapOf("socketId" to client.sessionId.toString()))
            } else {
                out("viewer join $room refused")
                client.sendEvent("joinFail", mapOf("roomName" to room))
            }
        }
        server.addEventListener("welcome", Map::class.java) { client, data, _ ->
            out("viewer welcome ${data["deviceInfo"]}, ${(data["plugins"] as List<*>).size} plugins")
            if (!call.isNullOrBlank()) {
                out("viewer call $call")
                val rooms = client.allRooms.filter { it.isNotEmpty() }.toTypedArray()
                server.getRoomOperations(*rooms).sendEvent("callPlugin", ObjectMapper().readValue(call, Map::class.java))
            }
        }
        server.addEventListener("log", Map::class.java) { _, data, _ -> out("viewer log ${data["log"]}") }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop()
}
