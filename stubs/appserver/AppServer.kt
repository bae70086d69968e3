// Stand-in for the app server, which can't be had: a loopback HTTP server that answers what the
// app sends under <serverUrl> (http://host:port/<context>/): POST {trcode}.json (form fields
// message and isCrypto, a JSON body, or multipart with a message part and files), POST upload/,
// and GET of any file of its data folder (bizMOB/app.config, contents/…, banner/…), with
// download/update/content?file_name=… reading contents/. Every answer is computed from the request
// and the data folder:
//   ZZ0005 registers a device: devices.json {phone: {auth_no, device_type}} gets its device_id.
//   ZZ0006 content version: zips contents/content_<major>.zip and contents/content_<major>_<minor>.zip
//          newer than the request's versions; app_update.json {version, store_url, forced} against
//          the request's app_version.
//   ZZ0007 notices: notices.json entries whose startDate..endDate holds now (yyyyMMddHHmmss).
//   ZZ0008 app hash: the request's app_hash must be a line of app_hashes.txt.
//   BKR0101 banner: the URL of the first file in banner/.
//   BM4001 takes the app's RSA public key and returns a new AES key wrapped with it, and crypto
//          tokens; BM4002 renews tokens for a known refresh token. A request with isCrypto=true (or
//          a multipart one) under "BzCrypto-Authorization: BEAR <token>" has its message decrypted
//          with that token's key, and its answer comes back encrypted as {"resMessage": …}.
// Uploaded files go to uploads/.
package appserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class AppServer(val dataDir: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val host: String get() = server.address.address.hostAddress

    /** How long the tokens it hands out stay valid. */
    var tokenMinutes = 24 * 60L

    /** The message of the last request of each trcode, as it came over the wire. */
    val received = ConcurrentHashMap<String, String>()

    private class Session(val key: String, var refreshToken: String)
    private val sessions = ConcurrentHashMap<String, Session>()

    private class Request(val fields: Map<String, String>, val files: List<Pair<String, ByteArray>>)

    init {
        server.createContext("/") { exchange ->
            try {
                val segments = exchange.requestURI.path.split("/", limit = 3)
                val path = segments.getOrElse(2) { "" }
                val base = "http://${exchange.requestHeaders.getFirst("Host")}/${segments.getOrElse(1) { "" }}/"
                when {
                    exchange.requestMethod == "POST" && path.endsWith(".json") ->
                        send(exchange, 200, trcode(path.removeSuffix(".json"), exchange, base).toByteArray())
                    exchange.requestMethod == "POST" && path == "upload/" -> send(exchange, 200, upload(exchange).toByteArray())
                    path == "download/update/content" -> sendFile(exchange, "contents/" + query(exchange)["file_name"])
                    else -> sendFile(exchange, path)
                }
            } catch (e: Exception) {
                send(exchange, 500, (e.message ?: e.toString()).toByteArray())
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun sendFile(exchange: HttpExchange, path: String) {
        val file = File(dataDir, path).canonicalFile
        if (file.isFile && file.path.startsWith(dataDir.canonicalPath + File.separator)) send(exchange, 200, file.readBytes())
        else send(exchange, 404, ByteArray(0))
    }

    private fun query(exchange: HttpExchange) = form(exchange.requestURI.rawQuery ?: "")

    private fun form(text: String) = text.split("&").filter { it.isNotEmpty() }.map { it.split("=", limit = 2) }
        .associate { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }

    private fun parse(exchange: HttpExchange): Request {
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val body = exchange.requestBody.readBytes()
        if (type.startsWith("application/x-www-form-urlencoded")) return Request(form(String(body)), emptyList())
        if (!type.startsWith("multipart/")) return Request(mapOf("message" to String(body)), emptyList())
        val fields = HashMap<String, String>()
        val files = ArrayList<Pair<String, ByteArray>>()
        val boundary = type.substringAfter("boundary=").substringBefore(';').trim().trim('"')
        for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("[; ]name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (filename != null) files += File(filename).name to content else fields[name] = String(content)
        }
        return Request(fields, files)
    }

    private fun saveFiles(files: List<Pair<String, ByteArray>>): JSONArray {
        val saved = JSONArray()
        for ((name, bytes) in files) {
            File(dataDir, "uploads").apply { mkdirs() }.resolve(name).writeBytes(bytes)
            saved.put(JSONObject().put("file_name", name).put("size", bytes.size))
        }
        return saved
    }

    private fun upload(exchange: HttpExchange): String {
        val request = parse(exchange)
        return JSONObject().put("result", true).put("files", saveFiles(request.files))
            .put("fields", JSONObject(request.fields)).toString()
    }

    private fun trcode(code: String, exchange: HttpExchange, base: String): String {
        val request = parse(exchange)
        val token = exchange.requestHeaders.getFirst("BzCrypto-Authorization")?.removePrefix("BEAR ")
        val crypto = request.fields["isCrypto"] == "true" || (request.files.isNotEmpty() && token != null)
        val session = token?.let { sessions[it] }
        if (crypto && session == null) return reply(code, "EAH001", "The crypto token is unknown.", JSONObject()).toString()
        val message = request.fields["message"] ?: ""
        received[code] = message
        val answer = try {
            answer(code, JSONObject(if (crypto) aes(Cipher.DECRYPT_MODE, session!!.key, message) else message), base)
        } catch (e: Exception) {
            reply(code, "BAD_REQUEST", e.message ?: e.toString(), JSONObject())
        }
        if (request.files.isNotEmpty()) answer.getJSONObject("body").put("files", saveFiles(request.files))
        return if (crypto) JSONObject().put("resMessage", aes(Cipher.ENCRYPT_MODE, session!!.key, answer.toString())).toString()
        else answer.toString()
    }

    private fun reply(code: String, errorCode: String, errorText: String, body: JSONObject) = JSONObject()
        .put("header", JSONObject().put("result", errorCode.isEmpty()).put("trcode", code)
            .put("error_code", errorCode).put("error_text", errorText))
        .put("body", body)

    private fun ok(code: String, body: JSONObject) = reply(code, "", "", body)

    private fun data(name: String) = File(dataDir, name)

    private fun answer(code: String, message: JSONObject, base: String): JSONObject {
        val body = message.optJSONObject("body") ?: JSONObject()
        return when (code) {
            "BM4001" -> keyShare(code, body)
            "BM4002" -> tokenRenewal(code, body)
            "ZZ0005" -> registerDevice(code, body)
            "ZZ0006" -> contentVersion(code, body, base)
            "ZZ0007" -> ok(code, JSONObject().put("toDay", now()).put("list", JSONArray(
                readArray("notices.json").filter { it.optString("startDate", "0") <= now() && now() <= it.optString("endDate", "99999999999999") })))
            "ZZ0008" -> if (data("app_hashes.txt").let { it.isFile && body.optString("app_hash") in it.readLines().map(String::trim) }) ok(code, JSONObject())
                else reply(code, "ZZ0008E001", "This app is not a released build.", JSONObject())
            "BKR0101" -> ok(code, JSONObject().put("imageUrlApp",
                data("banner").listFiles()?.minOfOrNull { it.name }?.let { base + "banner/" + it } ?: ""))
            else -> reply(code, "NOT_FOUND", "Unknown trcode $code", JSONObject())
        }
    }

    private fun readArray(name: String): List<JSONObject> = data(name).takeIf { it.isFile }
        ?.let { JSONArray(it.readText()) }?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } } ?: emptyList()

    private fun now(plusMinutes: Long = 0, pattern: String = "yyyyMMddHHmmss") =
        ZonedDateTime.now(ZoneId.of("GMT")).plusMinutes(plusMinutes).format(DateTimeFormatter.ofPattern(pattern))

    private fun expiry() = now(tokenMinutes, "yyyy-MM-dd HH:mm:ss")

    private fun aes(mode: Int, key: String, text: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(mode, SecretKeySpec(Base64.getDecoder().decode(key), "AES"), IvParameterSpec(key.substring(0, 16).toByteArray()))
        return if (mode == Cipher.ENCRYPT_MODE) Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
        else String(cipher.doFinal(Base64.getDecoder().decode(text)))
    }

    private fun cryptoTokens(body: JSONObject, session: Session): JSONObject {
        val authToken = UUID.randomUUID().toString()
        sessions.values.remove(session)
        session.refreshToken = UUID.randomUUID().toString()
        sessions[authToken] = session
        return body.put("cryAuthToken", authToken).put("cryRefreshToken", session.refreshToken)
            .put("cryAuthTokenExpTime", expiry()).put("cryRefreshTokenExpTime", expiry())
    }

    private fun keyShare(code: String, body: JSONObject): JSONObject {
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(body.getString("cryPbKey"))))
        val key = Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
        val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, publicKey) }
        val reply = JSONObject().put("crySymKey", Base64.getEncoder().encodeToString(rsa.doFinal(key.toByteArray())))
        return ok(code, cryptoTokens(reply, Session(key, "")))
    }

    private fun tokenRenewal(code: String, body: JSONObject): JSONObject {
        val session = sessions.values.firstOrNull { it.refreshToken == body.optString("cryRefreshToken") }
            ?: return reply(code, "BM4002TKER1002", "The refresh token is unknown.", JSONObject())
        val reply = JSONObject().put("accessToken", UUID.randomUUID().toString()).put("refreshToken", UUID.randomUUID().toString())
            .put("accessTokenExpTime", expiry()).put("refreshTokenExpTime", expiry())
        return ok(code, cryptoTokens(reply, session))
    }

    @Synchronized
    private fun registerDevice(code: String, body: JSONObject): JSONObject {
        val file = data("devices.json")
        val devices = if (file.isFile) JSONObject(file.readText()) else JSONObject()
        val device = devices.optJSONObject(body.optString("phone_number"))
            ?: return reply(code, "ZZ0005E001", "This phone number is not registered for the app.", JSONObject())
        if (device.optString("auth_no") != body.optString("auth_no")) return reply(code, "ZZ0005E002", "The auth number does not match.", JSONObject())
        device.put("device_id", body.optString("device_id"))
        file.writeText(devices.toString())
        return ok(code, JSONObject().put("device_type", device.optString("device_type")))
    }

    private fun contentVersion(code: String, body: JSONObject, base: String): JSONObject {
        val zips = data("contents").listFiles()?.mapNotNull { Regex("content_(\\d+)(?:_(\\d+))?\\.zip").matchEntire(it.name) }
            ?.map { Triple(it.groupValues[1].toInt(), it.groupValues[2].toIntOrNull(), it.value) } ?: emptyList()
        val major = body.optInt("content_major_version")
        val newMajor = zips.filter { it.second == null && it.first > major }.maxByOrNull { it.first }
        val targetMajor = newMajor?.first ?: major
        val minorFloor = if (newMajor != null) 0 else body.optInt("content_minor_version")
        val newMinor = zips.filter { it.first == targetMajor && (it.second ?: 0) > minorFloor }.maxByOrNull { it.second!! }
        val reply = JSONObject().put("content_result", newMajor != null || newMinor != null)
            .put("content_major_version", targetMajor).put("content_minor_version", newMinor?.second ?: minorFloor)
            .put("content_major_filename", newMajor?.third ?: "").put("content_minor_filename", newMinor?.third ?: "")
            .put("s3_contents_major_url", newMajor?.let { base + "contents/" + it.third } ?: "")
            .put("s3_contents_minor_url", newMinor?.let { base + "contents/" + it.third } ?: "")
        val update = data("app_update.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) }
        val outdated = update != null && body.has("app_version") && older(body.getString("app_version"), update.getString("version"))
        return ok(code, reply.put("b2c_flag", outdated && update!!.optBoolean("forced"))
            .put("store_url", if (outdated) update!!.optString("store_url") else ""))
    }

    private fun older(version: String, than: String): Boolean {
        val a = version.split(".").map { it.toIntOrNull() ?: 0 }
        val b = than.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            if (a.getOrElse(i) { 0 } != b.getOrElse(i) { 0 }) return a.getOrElse(i) { 0 } < b.getOrElse(i) { 0 }
        }
        return false
    }
}
