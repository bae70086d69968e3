/*
 * Drives the page's DOWNLOAD_FILE and UPLOAD_FILE plugin calls through Page against a JDK
 * HttpServer on a loopback port the system picks, and in one test against an AppServer on its own
 * port. The server is built and started when the test instance is created. The init block then
 * points AppConfig at it, so relative URIs and uploads reach it, and stop() shuts it down after
 * each test. The handler does one of four things: it records each POST body in uploads and answers
 * with the multipart filenames it saw, returns 404 for missing.txt, breaks the stream for cut.txt,
 * or serves a repeated text. Each test checks the reply's message JSON and the files under the
 * app's download directory.
 */
package com.galvetia.bizmob.plugfiles

import app.config.AppConfig
import appserver.AppServer
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files

/** Download and upload against a small server on this machine's loopback address, and upload to the app-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class TransferTest {
    private val page = Page()
    private val uploads = ArrayList<String>()
    /**
     * Port 0 makes the system choose a free port, which is read back through server.address.port
     * everywhere else.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val name = exchange.requestURI.path.substringAfterLast('/')
            if (name == "cut.txt") { // the connection breaks after the first part of the file
                // A length of 0 selects chunked transfer, so the client gets no length to warn it
                // of the short body; the 9000 flushed bytes arrive before the exception ends the
                // exchange mid-stream.
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.apply { write(ByteArray(9000)); flush() }
                throw IOException("connection cut")
            }
            val body = when {
                exchange.requestMethod == "POST" -> {
                    val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                    uploads.add(text)
                    // Lists every filename="…" in the multipart body in order; a body with parts
                    // for one.txt and two.txt answers {"files":["one.txt","two.txt"]}.
                    JSONObject().put("files", JSONArray(Regex("filename=\"([^\"]+)\"").findAll(text).map { it.groupValues[1] }.toList())).toString()
                }
                name == "missing.txt" -> null
                else -> "content of $name ".repeat(2000)
            }
            // A length of -1 sends 404 with no body; for 200 the string length equals the byte
            // count because the served text is ASCII.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.length.toLong())
            body?.let { exchange.responseBody.use { out -> out.write(it.toByteArray()) } }
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * Paths with target_path_type "download" are resolved under this directory, which is why the
     * tests read and seed files here.
     */
    private val downloads = File(page.app.applicationInfo.dataDir, "download")

    init {
        // Relative URIs such as "files/b.txt" and uploads go to this address and port.
        AppConfig.getInstance(page.app).apply { setServerIp("127.0.0.1"); setServerPort("${server.address.port}") }
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Every item has overwrite true, so an existing file at target_path may be replaced.
     */
    private fun item(uri: String, id: Int, target: String) = JSONObject().put("uri", uri).put("file_id", id).put("overwrite", true)
        .put("target_path", target).put("target_path_type", "download")

    @Test
    fun downloadTwoFilesWithProgressOverwritingAnOldOne() {
        // Seeding "old" content proves that the download replaced it rather than skipping the
        // file.
        File(downloads, "dl").mkdirs(); File(downloads, "dl/a.txt").writeText("old")
        page.call("DOWNLOAD_FILE", JSONObject().put("type", "full_list")
            .put("progress", JSONObject().put("provider", "native").put("title", "Files").put("message", "Loading"))
            .put("uri_list", JSONArray().put(item("$base/files/a.txt", 1, "dl/a.txt")).put(item("files/b.txt", 2, "dl/b.txt"))))
        val list = page.reply().getJSONObject("message").getJSONArray("list")
        assertEquals(2, list.length())
        assertTrue(list.getJSONObject(1).getBoolean("result"))
        assertEquals("content of a.txt ".repeat(2000), File(downloads, "dl/a.txt").readText())
        assertEquals("content of b.txt ".repeat(2000), File(downloads, "dl/b.txt").readText())
    }

    @Test
    fun aMissingOrBrokenFileOnTheServerIsAnErrorAndLeavesNoFile() {
        page.call("DOWNLOAD_FILE", JSONObject().put("uri_list", JSONArray().put(item("$base/files/missing.txt", 1, "dl/missing.txt"))))
        val message = page.reply().getJSONObject("message")
        assertFalse(message.getBoolean("result"))
        // The 404 is reported as HE0404, and no empty or partial file is left at the target.
        assertEquals("HE0404", message.getJSONObject("error").getString("code"))
        assertFalse(File(downloads, "dl/missing.txt").exists())

        page.call("DOWNLOAD_FILE", JSONObject().put("uri_list", JSONArray().put(item("$base/files/cut.txt", 1, "dl/cut.txt"))))
        // The cut stream is reported as NE0003, and the 9000 bytes already written are not kept.
        assertEquals("NE0003", page.reply().getJSONObject("message").getJSONObject("error").getString("code"))
        assertFalse(File(downloads, "dl/cut.txt").exists())
    }

    @Test
    fun uploadTwoFilesToTheAppServer() {
        val data = Files.createTempDirectory("appserver").toFile()
        val appServer = AppServer(data).start()
        AppConfig.getInstance(page.app).setServerPort("${appServer.port}")
        File(downloads, "up").mkdirs()
        File(downloads, "up/one.txt").writeText("first file"); File(downloads, "up/two.txt").writeText("second file")
        fun file(name: String) = JSONObject().put("file_name", name).put("source_path", "up/$name").put("source_path_type", "download")
        page.call("UPLOAD_FILE", JSONObject().put("list", JSONArray().put(file("one.txt")).put(file("two.txt"))))
        // The test waits for the reply before stopping the AppServer, so both uploads have
        // finished when their files are read.
        page.reply()
        appServer.stop()
        assertEquals("first file", File(data, "uploads/one.txt").readText())
        assertEquals("second file", File(data, "uploads/two.txt").readText())
    }

    @Test
    fun uploadingAMissingFileFails() {
        page.call("UPLOAD_FILE", JSONObject().put("list", JSONArray().put(JSONObject().put("file_name", "x.txt")
            .put("source_path", "up/none.txt").put("source_path_type", "download"))))
        val message = page.reply().getJSONObject("message")
        assertFalse(message.getBoolean("result"))
        assertEquals("PLG001", message.getJSONObject("error").getString("code"))
        // With no source file the call fails with PLG001 before anything is posted, so the
        // loopback server records nothing.
        assertTrue(uploads.isEmpty())
    }
}
