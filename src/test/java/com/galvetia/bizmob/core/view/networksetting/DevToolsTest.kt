/*
 * Exercises the developer tools in a plain build. The network settings screen is built directly,
 * app config profiles are applied by name, a viewer connection is made to a Socket.IO server
 * started inside the test, and log lines are written to a file. Each test calls AppHost.start
 * first, so the app's storage and config exist before any tool is used. The settings test relies
 * on the save button refusing a save while a field is empty and leaving storage as it was. It also
 * relies on the menu shown after a save returning its choice as the activity result.
 */
package com.galvetia.bizmob.core.view.networksetting

import android.app.AlertDialog
import android.widget.EditText
import app.config.AppConfig
import app.config.AppConfigReader
import app.log.AppLog
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.util.ViewerConnection
import com.galvetia.bizmob.core.util.session.SessionObserver
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import play.AppHost
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DevToolsTest {

    /**
     * Builds the settings activity and takes it through its full setup outside the app's own flow,
     * so its result intent can later be read from its shadow.
     */
    private fun openSettings() = Robolectric.buildActivity(NetworkSettingActivity::class.java).setup().get()

    @Test
    fun savedServerPortIsStoredAndAnEmptyFieldIsRefused() {
        AppHost.start()
        // Set before the screen opens, to check that saving a port leaves the SSL flag as it was.
        BMCManager.getStorage()!!.contentsSSL = true
        val screen = openSettings()
        val field = { id: String -> screen.findViewById<EditText>(screen.resources.getIdentifier(id, "id", screen.packageName)) }
        field("et_server_port").setText("")
        screen.findViewById<android.view.View>(screen.resources.getIdentifier("btn_save", "id", screen.packageName)).performClick()
        assertEquals("빈 항목이 존재합니다.", ShadowToast.getTextOfLatestToast())
        // 8080 is the port storage held before, so the refused save changed nothing.
        assertEquals("8080", BMCManager.getStorage()!!.serverPort)

        for (id in listOf("et_appKey", "et_absolute_resource_url")) field(id).setText("x")
        field("et_server_port").setText("18080")
        screen.findViewById<android.view.View>(screen.resources.getIdentifier("btn_save", "id", screen.packageName)).performClick()
        assertEquals("18080", BMCManager.getStorage()!!.serverPort)
        // Even with contentsSSL true, this URL keeps the http scheme and is built from the saved
        // port and the /bizmob/ path.
        assertEquals("http://localhost:18080/bizmob/", BMCManager.getStorage()!!.getServerUrl())
        assertTrue(BMCManager.getStorage()!!.contentsSSL)
        // The menu that follows hands its choice to the splash.
        val menu = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Position 1 of the menu is the restart choice, and it becomes the type extra of the
        // result intent.
        menu.listView.performItemClick(null, 1, 1)
        assertEquals("restart", org.robolectric.Shadows.shadowOf(screen).resultIntent.getStringExtra("type"))
    }

    @Test
    fun eachAppConfigProfileSetsItsFlags() {
        AppHost.start()
        val ctx = RuntimeEnvironment.getApplication()
        // The path given to applyConfig is relative to contents under the data directory, so
        // bizMOB/test.config resolves to the file written here.
        val dir = File(ctx.applicationInfo.dataDir, "contents/bizMOB").apply { mkdirs() }
        File(dir, "test.config").writeText("""{
            "DEVELOPMENT": {"SECURITY": {"ROOTING": false, "INACTIVITY_SECONDS": 30}, "SPLASH": {"TIMEOUT": 10}},
            "UAT": {"SETTINGS": {"NOTICE_USE": true}, "NETWORK": {"ENCRYPTION_USE": true, "ENCRYPTION_EXPIRED_TIME": 5}},
            "PRODUCTION": {"SECURITY": {"APP_INTEGRITY": true}, "PUSH": {"URL": "http://localhost:9/push"}}}""")
        BMCManager.getStorage()!!.resourceMode = "local"

        // CONFIG_NAME selects which top-level section of the file applyConfig reads.
        AppConfig.CONFIG_NAME = "DEVELOPMENT"
        assertTrue(AppConfigReader.applyConfig(ctx, "bizMOB/test.config"))
        // ROOTING false turns the rooting check off, while INACTIVITY_SECONDS goes to
        // SessionObserver instead of to AppConfig.
        assertFalse(AppConfig.CHECK_ROOTED)
        assertEquals(30, SessionObserver.getTime())
        assertEquals(10, AppConfig.SPLASH_TIMEOUT)

        AppConfig.CONFIG_NAME = "UAT"
        assertTrue(AppConfigReader.applyConfig(ctx, "bizMOB/test.config"))
        assertTrue(AppConfig.USE_NOTICE && AppConfig.USE_ENCRYPTED_COMM)
        // ENCRYPTION_EXPIRED_TIME is stored as TOKEN_EXPIRED_TIME, a Long.
        assertEquals(5L, AppConfig.TOKEN_EXPIRED_TIME)

        AppConfig.CONFIG_NAME = "PRODUCTION"
        assertTrue(AppConfigReader.applyConfig(ctx, "bizMOB/test.config"))
        assertTrue(AppConfig.CHECK_APP_HASH)
        assertEquals("http://localhost:9/push", AppConfig.PUSH_URL)
        // A profile the file lacks falls back to the build mode's: UAT for a staging build.
        AppConfig.CONFIG_NAME = "SIT"
        BMCInit.BUILD_MODE = "stg"
        // USE_NOTICE is cleared first, so only the UAT section, chosen for build mode stg, can set
        // it back to true.
        AppConfig.USE_NOTICE = false
        assertTrue(AppConfigReader.applyConfig(ctx, "bizMOB/test.config"))
        assertTrue(AppConfig.USE_NOTICE)
    }

    @Test
    fun viewerJoinsItsRoomRunsARemoteCallAndGetsTheReply() {
        AppHost.start()
        // Binding port 0 makes the OS pick a free port. The socket is closed again before the
        // Socket.IO server binds that port.
        val port = ServerSocket(0).use { it.localPort }
        val server = SocketIOServer(Configuration().apply { hostname = "127.0.0.1"; this.port = port })
        val joined = CopyOnWriteArrayList<String>()
        val logs = CopyOnWriteArrayList<String>()
        // join carries the room name. The server answers with welcome and the client's session id.
        server.addEventListener("join", Map::class.java) { client, data, _ ->
            joined.add(data["roomName"].toString())
            client.sendEvent("welcome", mapOf("socketId" to client.sessionId.toString()))
        }
        // The app's welcome lists its plugins. The server records whether CHECK_ROOTED is among
        // them and then asks the app to run it.
        server.addEventListener("welcome", Map::class.java) { client, data, _ ->
            joined.add("plugins:" + data["plugins"].toString().contains("CHECK_ROOTED"))
            client.sendEvent("callPlugin", mapOf("id" to "CHECK_ROOTED", "param" to mapOf<String, Any>()))
        }
        // Collects the log lines the app sends as log events; the plugin result arrives here.
        server.addEventListener("log", Map::class.java) { _, data, _ -> logs.add(data["log"].toString()) }
        server.start()
        try {
            val storage = BMCManager.getStorage()!!
            storage.putString("bizMOBViewerUrl", "http://127.0.0.1:$port")
            storage.bizMOBViewerOn = true
            storage.bizMOBViewerRoom = 7
            val viewer = ViewerConnection(RuntimeEnvironment.getApplication())
            // Routing AppLog through the viewer connection is what brings the result line to the
            // server. The finally block unsets it so later tests do not log through the stopped
            // connection.
            AppLog.logUtil = viewer
            viewer.connect(object : app.log.JsEventDispatcher.ConnectCallback {
                override fun onResult(resultData: JsonObject2) {}
            })
            assertTrue(AppHost.runUntil { logs.any { it.contains("resultCallback id : CHECK_ROOTED") && it.contains("\"result\":false") } })
            // The order is fixed: room 7 is joined before the welcome reply reports the plugins.
            assertEquals(listOf("7", "plugins:true"), joined.toList())
        } finally {
            AppLog.logUtil = null
            server.stop()
        }
    }

    @Test
    fun logLinesReachTheFileAtTheSetLevel() {
        AppHost.start()
        AppLog.isWriteFile = true
        AppLog.updateLogLevel(AppLog.ERROR)
        AppLog.info("DevTools", "below the level")
        AppLog.error("DevTools", "at the level")
        val file = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "log/app_log.txt")
        val text = file.readText()
        // A line is written as level letter, slash, tag, colon and message, ended by a newline,
        // e.g. E/DevTools: at the level.
        assertTrue(text.contains("E/DevTools: at the level\n"))
        assertFalse(text.contains("below the level"))
        // isWriteFile is global state, so it is reset here to keep other tests from writing to the
        // file.
        AppLog.isWriteFile = false
    }
}
