/*
 * Drives the app's start through AppHost against a local AppServer that serves content zips,
 * device records, update info, notices and app hashes from a temporary data folder. Each test
 * writes the server files it needs, starts the app until a given line shows up in AppHost's
 * transcript, and then asserts on that transcript, on the installed files and on the server's
 * records. setUp writes the server's address into the stored AppConfig before any start. The
 * static AppConfig flags are cleared before and after each test because they stay set after a test
 * ends and only a downloaded app.config turns them on.
 */
package com.galvetia.bizmob.startchecks

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.widget.Button
import android.widget.EditText
import app.config.AppConfig
import appserver.AppServer
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.view.deviceregist.DeviceRegistActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import play.AppHost
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Each start-up check from the app's start, against the app-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartChecksTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own empty data folder.
     */
    private val data = Files.createTempDirectory("appserver").toFile()
    /**
     * The server starts while the instance is built, before setUp runs, so its host and port are
     * known when setUp stores them.
     */
    private val server = AppServer(data).start()
    /**
     * A getter, so AppConfig.getInstance is asked again on each use.
     */
    private val storage get() = AppConfig.getInstance(app)
    /**
     * The load of the downloaded index page from the app's data folder; reaching this line means
     * every start-up check let the app through.
     */
    private val mainPage get() = "load file://${app.dataDir.path}/contents/index.html"

    /** As in a new process: flags off (the content's app.config turns them on). */
    private fun newProcess() {
        // Without this, content installed by one test would leave checks switched on for the next
        // one.
        AppConfig.USE_NOTICE = false; AppConfig.CHECK_CONTENTS_INTEGRITY = false; AppConfig.USE_ENCRYPTED_COMM = false
    }

    @Before
    fun setUp() {
        newProcess()
        storage.apply {
            // The "bizmob" context is also the path segment in the banner URL that the first test
            // expects.
            serverIp = server.host; serverPort = server.port.toString(); serverContext = "bizmob"
            serviceType = "1"; resourceMode = "local"; appKey = "app1"
        }
        app.getSharedPreferences("permission", Context.MODE_PRIVATE).edit().putInt("displayed", 1).commit()
    }

    @After
    fun tearDown() {
        server.stop()
        newProcess()
    }

    /** A content zip on the server: its index page and the app.config whose flags turn the checks on. */
    private fun content(name: String, page: String, security: String = "", notice: Boolean = false, encryption: Boolean = false) {
        // The extra security text is inserted after CONTENTS_INTEGRITY:false, so passing
        // ","CONTENTS_INTEGRITY":true" makes that key appear twice; the integrity test expects the
        // check to be on.
        val config = """{"DEVELOPMENT":{"SETTINGS":{"NOTICE_USE":$notice},"SECURITY":{"ROOTING":false,"APP_INTEGRITY":false,
            "CONTENTS_INTEGRITY":false$security},"NETWORK":{"ENCRYPTION_USE":$encryption},"SPLASH":{"TIMEOUT":0}}}"""
        val config2 = config.replace("DEVELOPMENT", "PRODUCTION")
        File(data, "contents").mkdirs()
        ZipOutputStream(File(data, "contents/$name").outputStream()).use { zip ->
            for ((path, text) in listOf("contents/index.html" to page, "contents/bizMOB/app.config" to config.dropLast(1) + "," + config2.drop(1))) {
                zip.putNextEntry(ZipEntry(path)); zip.write(text.toByteArray()); zip.closeEntry()
            }
        }
    }

    /**
     * Matches on a line's start only, so a script line can be found without its full arguments.
     */
    private fun has(prefix: String) = AppHost.transcript.any { it.startsWith(prefix) }

    private fun startUntil(line: String) {
        AppHost.start()
        // Waits for runUntil's default of 10 seconds; on failure, the message is the whole
        // transcript.
        assertTrue(AppHost.transcript.joinToString("\n"), AppHost.runUntil { has(line) })
    }

    @Test
    fun newerContentIsDownloadedUnzippedAndShown() {
        // The server holds both 1 and 1.2; the test expects the 1.2 zip to be installed and stored
        // as major 1, minor 2.
        content("content_1.zip", "v1")
        content("content_1_2.zip", "v1.2")
        // Eight zero bytes are enough, since only the banner's URL is checked.
        File(data, "banner").mkdirs(); File(data, "banner/spring.png").writeBytes(ByteArray(8))
        startUntil(mainPage)
        assertTrue(has("js   javascript:setBannerImage('http://${server.host}:${server.port}/bizmob/banner/spring.png');"))
        assertEquals("v1.2", File(app.dataDir, "contents/index.html").readText())
        assertEquals("1" to "2", storage.contentsMajorVersion to storage.contentsMinorVersion)
        assertTrue(has("js   javascript:updateProgress(100);"))
    }

    @Test
    fun unregisteredDeviceRegistersAndGoesOn() {
        content("content_1.zip", "v1")
        // Auth number 4321 answers the first registration and 5678 answers the one with phone
        // number 01012345678.
        File(data, "devices.json").writeText("""{"":{"auth_no":"4321","device_type":"PHONE"},"01012345678":{"auth_no":"5678","device_type":"PHONE"}}""")
        storage.deviceRegistMode = true
        val splash = AppHost.start()
        // Drains the started activities until the registration screen turns up; first throws if
        // the sequence reaches null without finding it.
        val started = generateSequence { shadowOf(splash).nextStartedActivityForResult }
            .first { it.intent.component!!.className == DeviceRegistActivity::class.java.name }
        // Robolectric does not launch started activities, so the registration screen is built from
        // the captured intent.
        val regist = Robolectric.buildActivity(DeviceRegistActivity::class.java, started.intent).setup().get()
        regist.onActivityResult(23254, Activity.RESULT_OK, null) // network settings closed without an answer
        regist.findViewById<EditText>(app.resources.getIdentifier("et_auth_number", "id", app.packageName)).setText("1234")
        regist.findViewById<Button>(app.resources.getIdentifier("bt_confirm", "id", app.packageName)).performClick()
        // The wrong number 1234 must bring up the mismatch dialog and leave the screen open.
        assertTrue(AppHost.runUntil { has("dialog The auth number does not match.") })
        regist.findViewById<EditText>(app.resources.getIdentifier("et_auth_number", "id", app.packageName)).setText("4321")
        regist.findViewById<Button>(app.resources.getIdentifier("bt_confirm", "id", app.packageName)).performClick()
        assertTrue(AppHost.runUntil { regist.isFinishing })
        // Hands the registration result back to the splash screen, as Android would when the
        // screen finishes.
        shadowOf(splash).receiveResult(started.intent, shadowOf(regist).resultCode, shadowOf(regist).resultIntent)
        assertTrue(AppHost.runUntil { has(mainPage) })
        // The server keeps a device_id once the registration succeeds.
        assertTrue(File(data, "devices.json").readText().contains("device_id"))
        // With the phone field, the number the user types (the SIM has none) is the one sent.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // A copy of the same intent with usePhone set, so the screen shows the phone field.
        val phone = Robolectric.buildActivity(DeviceRegistActivity::class.java, Intent(started.intent).putExtra("usePhone", true)).setup().get()
        phone.findViewById<EditText>(app.resources.getIdentifier("et_phone_number", "id", app.packageName)).setText("01012345678")
        phone.findViewById<EditText>(app.resources.getIdentifier("et_auth_number", "id", app.packageName)).setText("5678")
        phone.findViewById<Button>(app.resources.getIdentifier("bt_confirm", "id", app.packageName)).performClick()
        assertTrue(AppHost.runUntil { phone.isFinishing })
    }

    @Test
    fun forcedUpdatePageOpensTheStore() {
        content("content_1.zip", "v1")
        File(data, "app_update.json").writeText("""{"version":"99.0","store_url":"market://details?id=app","forced":true}""")
        // The store URL reaches the script JSON-escaped, with each slash written as \/.
        startUntil("js   javascript:setStoreUrl(\"market:\\/\\/details?id=app\")")
        // A forced update stops the start before the main page.
        assertFalse(has(mainPage))
        // Plays the page's store button.
        AppHost.callInterface("Android.openStore('market://details?id=app')")
        assertTrue(has("start android.intent.action.VIEW"))
    }

    @Test
    fun changedContentFailsTheIntegrityCheck() {
        content("content_1.zip", "v1", security = ""","CONTENTS_INTEGRITY":true""")
        // The first start installs the content whose config turns the integrity check on.
        startUntil(mainPage)
        AppHost.controller.destroy()
        // Alters an installed file, so the second start must find the content changed.
        File(app.dataDir, "contents/index.html").writeText("changed")
        // The expected dialog text comes from the app's txt_contents_modified string resource.
        startUntil("dialog " + app.getString(app.resources.getIdentifier("txt_contents_modified", "string", app.packageName)))
        assertFalse(has(mainPage))
    }

    @Test
    fun noticeInItsWindowIsShownUnlessSkipped() {
        content("content_1.zip", "v1", notice = true)
        // n1 has no dates; "old" ended in 2000, so the first start must pass n1 to setNotice and
        // leave "old" out.
        File(data, "notices.json").writeText("""[{"noticeId":"n1","title":"Closed on Monday"},{"noticeId":"old","endDate":"20000101000000"}]""")
        startUntil(mainPage)
        assertTrue(AppHost.transcript.any { it.startsWith("js   javascript:setNotice(") && "Closed on Monday" in it && "\"old\"" !in it })
        AppHost.controller.destroy()
        // Today's date in GMT as yyyyMMdd, for building a window that covers the whole day.
        val today = ZonedDateTime.now(ZoneId.of("GMT")).format(DateTimeFormatter.ofPattern("yyyyMMdd"))
        // Stores a window for n1 from 000000 to 235959 today; with it, the second start must not
        // load the notice page.
        BMCManager.getPreferences()!!.edit().putString("AppShareArea", """{"n1":{"startDate":"${today}000000","endDate":"${today}235959"}}""").commit()
        startUntil(mainPage)
        assertFalse(has("load file:///android_asset/common_pages/pages/notice.html"))
    }

    @Test
    fun encryptedCommunicationExchangesKeyAndEncryptsBodies() {
        content("content_1.zip", "v1", encryption = true)
        startUntil(mainPage)
        // BM4001 must arrive during the start once the content has turned encryption on.
        assertTrue(server.received.containsKey("BM4001"))
        // A page request whose body holds the plain text app1.
        AppHost.call("""{"id":"REQUEST_TR","param":{"trcode":"ZZ0007","read_timeout":10,"progress":false,"message":{"header":{},"body":{"appKey":"app1"}},"callback":"cb"}}""")
        assertTrue(AppHost.runUntil { server.received.containsKey("ZZ0007") })
        // The body the server received must not contain app1 in plain text.
        assertFalse(server.received["ZZ0007"]!!.contains("app1"))
        // Waits for a script containing toDay, which the test treats as the reply reaching the
        // page.
        assertTrue(AppHost.runUntil { AppHost.transcript.any { it.startsWith("js") && "toDay" in it } })
    }

    @Test
    fun unreachableServerShowsTheErrorPageWithAppInfo() {
        // The port is kept so that a new server can later answer at the address the app has
        // stored.
        val port = server.port
        server.stop()
        // With service type 3 and web mode, an unreachable server leads to the Wi-Fi page; with 1
        // and local mode (below), it leads to the error page.
        storage.serviceType = "3"; storage.resourceMode = "web"
        startUntil("load file:///android_asset/common_pages/pages/system_wifi.html")
        assertTrue(AppHost.runUntil { has("js   javascript:appInfo(") })
        storage.serviceType = "1"; storage.resourceMode = "local"
        AppHost.controller.destroy()
        startUntil("load file:///android_asset/common_pages/pages/system_error.html")
        // The server is back and asks for a forced update: the error page's reload shows it.
        File(data, "app_update.json").writeText("""{"version":"99.0","store_url":"market://details?id=app","forced":true}""")
        // A new server on the old port, with a forced update waiting.
        val back = AppServer(data, port).start()
        AppHost.callInterface("Android.reload()")
        assertTrue(AppHost.runUntil { has("js   javascript:setStoreUrl(") })
        back.stop()
    }

    @Test
    fun appHashIsCheckedAgainstTheReleasedBuilds() {
        // The first start has no hash check yet; the content it installs turns the check on for
        // later starts.
        content("content_1.zip", "v1", security = ""","APP_INTEGRITY":true""")
        val signature = Signature("30820102")
        // Gives the package this one signature, which is the one the hash check reads.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(signature)
        File(data, "app_hashes.txt").writeText("another\n")
        // The hash check comes before the update: the first start installs the content that turns it on.
        startUntil(mainPage)
        AppHost.controller.destroy()
        // The hash list holds only "another", so the second start must refuse the build.
        startUntil("dialog This app is not a released build.")
        AppHost.controller.destroy()
        // The accepted entry is the Base64 of SHA-256 over the signature bytes; once it is added
        // to the list, the third start reaches the main page.
        val hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()))
        File(data, "app_hashes.txt").writeText("another\n$hash\n")
        startUntil(mainPage)
    }
}
