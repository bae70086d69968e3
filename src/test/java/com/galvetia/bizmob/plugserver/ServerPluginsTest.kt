/*
 * Exercises the server, HTTP, SQLite, contacts, location and content-update plugins by sending the
 * JSON a page would send to the started app. The app talks to an AppServer that serves files from
 * a temporary directory, and Geocoder is replaced by GeocoderService. Before each test, start()
 * installs the keystore provider, starts the server, resets AppConfig and points it at the server,
 * then starts the app and waits for index.html to load; stop() turns encrypted communication back
 * off, closes the config and stops the server. call() wraps the param members with a fresh
 * callback, sends them and parses the first transcript line answering that callback. Permissions
 * are granted through Robolectric's application shadow, or denied by delivering a denied result to
 * the fragment's pending request through deny().
 */
package com.galvetia.bizmob.plugserver

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import androidkeystore.AndroidKeyStoreProvider
import app.config.AppConfig
import appserver.AppServer
import com.galvetia.bizmob.core.application.BMCInit
import contactsprovider.ContactsProvider
import java.io.File
import java.nio.file.Files
import java.util.Locale
import org.json.JSONObject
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import play.AppHost

/** The device's geocoding service: answers with the run's addresses within about 1 km. */
@Implements(Geocoder::class)
class GeocoderService {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        if (Looper.getMainLooper().isCurrentThread) askedOnMainThread = true
        // Matches places by summed latitude and longitude difference under 0.01 degrees; the fix
        // at 37.5663,126.9779 against the place at 37.5665,126.978 differs by 0.0002+0.0001, so it
        // matches.
        return places.filter { Math.abs(it.latitude - latitude) + Math.abs(it.longitude - longitude) < 0.01 }.take(maxResults)
    }

    companion object {
        /**
         * Lives in the companion object, so it is shared by every call; fix() adds the address
         * used by the location tests.
         */
        val places = ArrayList<Address>()
        /** The service blocks on the network: a call on the main thread freezes the screen. */
        var askedOnMainThread = false
    }
}

/**
 * The page's calls of the server, HTTP, SQLite, contact and location plugins, each through the
 * started app, against the app-server stand-in that the settings point at; replies read as the
 * page gets them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderService::class])
class ServerPluginsTest {
    /**
     * A temporary directory the AppServer serves from and writes uploads to; tests seed JSON and
     * zip files here.
     */
    private lateinit var data: File
    private lateinit var server: AppServer
    private lateinit var url: String
    /**
     * Numbers the callbacks, cb1, cb2 and so on, so each reply can be matched to its call.
     */
    private var calls = 0

    @Before
    fun start() {
        // Installed before the app starts, ahead of any use of the Android key store.
        AndroidKeyStoreProvider.install()
        data = Files.createTempDirectory("appserver").toFile()
        server = AppServer(data).start()
        // The path ends in the same "bizmob" context that start() writes to serverContext, so
        // direct URLs and app requests share one root.
        url = "http://${server.host}:${server.port}/bizmob/"
        val app = RuntimeEnvironment.getApplication()
        // A new process: the settings store lets go of an earlier run's preferences.
        AppConfig.getInstance(app).close(app)
        // Host, port and context are set before AppHost.start(), so the app's first requests
        // already go to this server.
        AppConfig.getInstance(app).apply {
            serverIp = server.host
            serverPort = server.port.toString()
            serverContext = "bizmob"
        }
        AppHost.start()
        AppHost.callInterface("Android.permissionGranted()")
        // Waits for the page load, then settles so the rest of startup finishes before the test
        // sends calls.
        AppHost.runUntil { "load file:///android_asset/contents/index.html" in AppHost.transcript }
        AppHost.settle()
    }

    @After
    fun stop() {
        // USE_ENCRYPTED_COMM is a static flag, so it is reset here or the next test would start
        // encrypted.
        AppConfig.USE_ENCRYPTED_COMM = false
        AppConfig.INSTANCE.close(RuntimeEnvironment.getApplication())
        server.stop()
    }

    /** The page's call with a fresh callback name, and the page's reply to it. */
    private fun call(id: String, param: String): JSONObject {
        val callback = "cb${++calls}"
        // param holds bare members; call("BEGIN_TRANSACTION", "") sends
        // {"id":"BEGIN_TRANSACTION","param":{"callback":"cb5"}}, while a non-empty param gets a
        // comma before the callback.
        AppHost.call("""{"id":"$id","param":{${if (param.isEmpty()) "" else "$param,"}"callback":"$callback"}}""")
        val head = "javascript:bizMOBCore.CallbackManager.responser({callback:'$callback'}, {message:"
        var line: String? = null
        // Scans a copy of the transcript; firstOrNull takes the earliest reply for the callback.
        AppHost.runUntil { line = AppHost.transcript.toList().firstOrNull { it.contains(head) }; line != null }
        // If no reply came, the assertion shows the last eight transcript lines for context.
        return JSONObject(line?.substringAfter(head)?.removeSuffix("});") ?: throw AssertionError("no reply to $id: " + AppHost.transcript.takeLast(8)))
    }

    private fun activity() = AppHost.controller.get()

    private fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /** The system's answer to the plugin's permission request: denied. */
    private fun deny(requestCode: Int, vararg permissions: String) {
        // Waits until the plugin's task is running, which is when its permission request is
        // pending, so the denial is not delivered too early.
        AppHost.runUntil { BMCInit.fragmentList.last().runningTask != null }
        // Every requested permission is answered as denied.
        BMCInit.fragmentList.last().onRequestPermissionsResult(requestCode, arrayOf(*permissions), IntArray(permissions.size) { PERMISSION_DENIED })
    }

    @Test
    fun requestTrPostsTheMessageAndFilesAndAnswersTheServersReply() {
        // N3's endDate is in the past, and the expected reply lists only N1 and N2.
        File(data, "notices.json").writeText("""[{"noticeId":"N1"},{"noticeId":"N2"},{"noticeId":"N3","endDate":"20200101000000"}]""")
        val files = listOf("a.jpg", "b.jpg").map { File(activity().filesDir, it).apply { writeText("image $it") } }
        // Both files are sent with absolute source paths and must land in the server's uploads
        // directory unchanged.
        val reply = call("REQUEST_TR", """"trcode":"ZZ0007","read_timeout":10,"progress":true,"message":{"header":{"trcode":"ZZ0007"},"body":{}},""" +
                """"file_list":[${files.joinToString(",") { """{"file_name":"${it.name}","source_path":"${it.path}","source_path_type":"absolute"}""" }}]""")
        assertEquals(listOf("N1", "N2"), reply.getJSONObject("body").getJSONArray("list").let { l -> (0 until l.length()).map { l.getJSONObject(it).getString("noticeId") } })
        assertEquals("image a.jpg", File(data, "uploads/a.jpg").readText())
        assertEquals("image b.jpg", File(data, "uploads/b.jpg").readText())

        val missing = call("REQUEST_TR", """"trcode":"ZZ0007","progress":false,"message":{}""")
        // A message with no header is answered with error_code CE0001.
        assertEquals("CE0001", missing.getJSONObject("header").getString("error_code"))
    }

    @Test
    fun keyShareThenEncryptedRequestsAndARefreshOfAnUnknownToken() {
        // A successful key share stores cryAuthToken in the "token" preferences, which encrypted
        // requests then use.
        assertTrue(call("CRYPTO_KEY_SHARE", """"trcode":"BM4001"""").getJSONObject("header").getBoolean("result"))
        val tokens = activity().getSharedPreferences("token", 0)
        assertTrue(tokens.getString("cryAuthToken", "")!!.isNotEmpty())
        AppConfig.USE_ENCRYPTED_COMM = true
        File(data, "notices.json").writeText("""[{"noticeId":"N1"},{"noticeId":"N2"}]""")
        val reply = call("REQUEST_TR", """"trcode":"ZZ0007","read_timeout":10,"progress":false,"message":{"header":{"trcode":"ZZ0007"},"body":{"appKey":"k"}}""")
        assertEquals(2, reply.getJSONObject("body").getJSONArray("list").length())
        // The server's record of the ZZ0007 request lacks the body's appKey in plain text, which
        // shows the message was sent encrypted.
        assertFalse(server.received["ZZ0007"]!!.contains("appKey"))

        val first = tokens.getString("cryAuthToken", "")
        // The refresh token is replaced with one the server never issued; the BM4002 call without
        // a callback must still end with a new auth token.
        tokens.edit().putString("cryRefreshToken", "forgotten").commit()
        AppHost.call("""{"id":"CRYPTO_KEY_SHARE","param":{"trcode":"BM4002"}}""")
        assertTrue(AppHost.runUntil { tokens.getString("cryAuthToken", "") != first })
        // After the token refresh, encrypted requests work again.
        assertEquals(2, call("REQUEST_TR", """"trcode":"ZZ0007","read_timeout":10,"progress":false,"message":{"body":{}}""")
            .getJSONObject("body").getJSONArray("list").length())
    }

    @Test
    fun requestHttpSendsJsonAndReportsErrors() {
        File(data, "notices.json").writeText("""[{"noticeId":"N1"},{"noticeId":"N2"}]""")
        // The URL points straight at the served JSON, and the reply holds both the HTTP status and
        // the parsed body.
        val reply = call("REQUEST_HTTP", """"url":"${url}ZZ0007.json","method":"post","data":{"header":{},"body":{}}""")
        assertEquals(200, reply.getInt("response_code"))
        assertEquals(2, reply.getJSONObject("response_data").getJSONObject("body").getJSONArray("list").length())

        // A missing file gives HERR001, a stopped server gives PLG001, and a call without url
        // gives ERR001.
        assertEquals("HERR001", call("REQUEST_HTTP", """"url":"${url}nothing.txt","method":"GET"""").getJSONObject("error").getString("code"))
        server.stop()
        assertEquals("PLG001", call("REQUEST_HTTP", """"url":"${url}ZZ0007.json"""").getJSONObject("error").getString("code"))
        assertEquals("ERR001", call("REQUEST_HTTP", """"method":"GET"""").getJSONObject("error").getString("code"))
    }

    @Test
    fun requestHttpFileUploadsEachItem() {
        val files = listOf("a.txt", "b.txt").map { File(activity().filesDir, it).apply { writeText("text of $it") } }
        // Each item carries its own URL, header, form body and file, and each is posted as a
        // separate request.
        val reply = call("REQUEST_HTTP_FILE", """"timeout":5,"list":[${files.joinToString(",") {
            """{"url":"${url}upload/","header":{"X-Item":"${it.name}"},"body":{"title":"${it.name}"},"fileUrl":"${it.path}","filename":"${it.name}"}""" }}]""")
        val list = reply.getJSONArray("list")
        // Each item's response echoes its form fields, and the list keeps the order of the items.
        assertEquals(listOf("a.txt", "b.txt"), (0 until 2).map { list.getJSONObject(it).getJSONObject("response").getJSONObject("fields").getString("title") })
        assertEquals("text of b.txt", File(data, "uploads/b.txt").readText())

        // An empty list is rejected with its own message.
        assertEquals("list is empty", call("REQUEST_HTTP_FILE", """"list":[]""").getString("error_message"))
    }

    @Test
    fun sqliteTableRowsSelectAndRollback() {
        call("OPEN_DATABASE", """"db_name":"shop.db"""")
        assertTrue(call("EXECUTE_SQL", """"query":"CREATE TABLE item (name TEXT, price INTEGER)"""").getBoolean("result"))
        // bind_array holds one array per row, so this runs the insert twice: tea at 3 and cake at
        // 5.
        assertTrue(call("EXECUTE_BATCH_SQL", """"query":"INSERT INTO item VALUES (?, ?)","bind_array":[["tea",3],["cake",5]]""").getBoolean("result"))
        call("BEGIN_TRANSACTION", "")
        // No second open inside a transaction, and the open database goes on.
        assertFalse(call("OPEN_DATABASE", """"db_name":"shop.db"""").getBoolean("result"))
        // Here bind_array is a flat list for a single statement, and the pie row is later rolled
        // back.
        assertTrue(call("EXECUTE_SQL", """"query":"INSERT INTO item VALUES (?, ?)","bind_array":["pie",7]""").getBoolean("result"))
        // Rolling back drops pie, so the later price queries see only tea, cake, bun and jam.
        assertTrue(call("ROLLBACK_TRANSACTION", "").getBoolean("result"))
        // Ended transactions: each later one begins anew and commits.
        for (name in listOf("bun", "jam")) {
            assertTrue(call("BEGIN_TRANSACTION", "").getBoolean("result"))
            call("EXECUTE_SQL", """"query":"INSERT INTO item VALUES (?, 0)","bind_array":["$name"]""")
            call("SET_TRANSACTION_SUCCESSFUL", "")
            assertTrue(call("END_TRANSACTION", "").getBoolean("result"))
        }
        // bun and jam were committed at price 0, so two rows match.
        assertEquals(2, call("EXECUTE_SELECT", """"query":"SELECT name FROM item WHERE price = 0"""")
            .getJSONObject("data").getJSONObject("result_set").getJSONArray("rows").length())
        // The bind value 1 leaves tea at 3 and cake at 5, in that order; bun, jam and the
        // rolled-back pie do not appear.
        val rows = call("EXECUTE_SELECT", """"query":"SELECT name FROM item WHERE price > ? ORDER BY price","bind_array":[1]""")
            .getJSONObject("data").getJSONObject("result_set").getJSONArray("rows")
        assertEquals(listOf("tea", "cake"), (0 until rows.length()).map { rows.getJSONObject(it).getString("name") })
        // SQLite keeps 5.5 as a real value even in an INTEGER column, because converting it would
        // lose the fraction, so it reads back as "5.5".
        call("EXECUTE_SQL", """"query":"UPDATE item SET price = ? WHERE name = 'cake'","bind_array":[5.5]""")
        assertEquals("5.5", call("EXECUTE_SELECT", """"query":"SELECT price FROM item WHERE name = 'cake'"""")
            .getJSONObject("data").getJSONObject("result_set").getJSONArray("rows").getJSONObject(0).getString("price"))

        // A query on a table that does not exist answers result false, not an error thrown in the
        // test.
        assertFalse(call("EXECUTE_SELECT", """"query":"SELECT * FROM nothing"""").getBoolean("result"))
    }

    private fun addContacts() {
        // Registers ContactsProvider under the contacts authority, so the plugin's queries reach
        // it.
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        for ((name, phone) in listOf("Kim Minsu" to "010-1111-2222", "Lee Jiwon" to "010-3333-4444")) {
            // The raw contact id comes from the inserted URI and links the name row and the phone
            // row below.
            val id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues())!!)
            resolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put("raw_contact_id", id); put("mimetype", StructuredName.CONTENT_ITEM_TYPE); put("data1", name) })
            resolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                // data1 holds the number and data2 its type, here mobile, which the plugin reports
                // as mobile_number.
                put("raw_contact_id", id); put("mimetype", Phone.CONTENT_ITEM_TYPE); put("data1", phone); put("data2", Phone.TYPE_MOBILE) })
        }
    }

    @Test
    fun contactSearchFindsByNameAndPhone() {
        addContacts()
        grant(READ_CONTACTS)
        // Both names contain "n", so the search returns both contacts.
        val all = call("GET_CONTACT", """"search_type":"name","search_text":"n"""")
        assertEquals(2, all.getInt("total_count"))
        // Phone search matches a part of the number.
        val byPhone = call("GET_CONTACT", """"search_type":"phone","search_text":"3333"""").getJSONArray("list")
        assertEquals("Lee Jiwon", byPhone.getJSONObject(0).getString("full_name"))
        assertEquals("010-3333-4444", byPhone.getJSONObject(0).getString("mobile_number"))

        // A search without search_text gives ERR001.
        assertEquals("ERR001", call("GET_CONTACT", """"search_type":"name"""").getJSONObject("error").getString("code"))
    }

    @Test
    fun openContactsReturnsThePickedContact() {
        addContacts()
        grant(READ_CONTACTS)
        // The call is sent directly with a named callback, because its reply only comes after the
        // picker returns.
        AppHost.call("""{"id":"OPEN_CONTACTS","param":{"callback":"picked"}}""")
        var pick: Intent? = null
        // Waits until the plugin has started the picker for a result.
        AppHost.runUntil { pick = shadowOf(activity()).nextStartedActivityForResult?.intent; pick != null }
        assertEquals(Intent.ACTION_PICK, pick!!.action)
        // Returns contact id 2, the second contact added, and the reply must hold that contact's
        // name and phone number.
        shadowOf(activity()).receiveResult(pick, Activity.RESULT_OK, Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 2)))
        assertTrue(AppHost.runUntil { AppHost.transcript.any { it.contains("""{callback:'picked'}, {message:{"result":true,"data":{"name":"Lee Jiwon","numbers":["010-3333-4444"]}}}""") } })

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_CONTACTS)
        AppHost.call("""{"id":"OPEN_CONTACTS","param":{"callback":"denied"}}""")
        // The denied answer goes to the pending request with the plugin's request code.
        deny(2422, READ_CONTACTS)
        assertTrue(AppHost.runUntil { AppHost.transcript.any { it.contains("""{callback:'denied'}, {message:{"result":false,"error":{"code":"ERR0001"""") } })
    }

    private fun fix(): Location {
        // Adds a place close enough to the fix to pass GeocoderService's 0.01-degree filter.
        GeocoderService.places += Address(Locale.KOREA).apply { latitude = 37.5665; longitude = 126.978; setAddressLine(0, "Sejong-daero 110, Seoul") }
        return Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.5663; longitude = 126.9779; time = System.currentTimeMillis() }
    }

    @Test
    fun gmsLocationGivesOneFixWithItsAddress() {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val location = fix()
        val manager = shadowOf(activity().getSystemService(LocationManager::class.java))
        AppHost.call("""{"id":"GET_LOCATION","param":{"callback":"fix"}}""")
        var reply: String? = null
        // The location is simulated again on every poll, because the plugin may start listening
        // only after the call; polling stops once the reply appears.
        AppHost.runUntil { manager.simulateLocation(location); reply = AppHost.transcript.toList().firstOrNull { it.contains("{callback:'fix'}") }; reply != null }
        assertTrue(reply!!, reply!!.contains(""""latitude":37.5663,"longitude":126.9779,"address":"Sejong-daero 110, Seoul","gps_enabled":true"""))
        // The address must have been looked up off the main thread.
        assertFalse(GeocoderService.askedOnMainThread)

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION)
        AppHost.call("""{"id":"GET_LOCATION","param":{"callback":"nofix"}}""")
        // Denying fine location denies the call, and the reply is error_code ERR0001.
        deny(124, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        assertTrue(AppHost.runUntil { AppHost.transcript.any { it.contains("""{callback:'nofix'}, {message:{"result":false,"error_code":"ERR0001"""") } })
    }

    @Test
    fun lastLocationGivesTheLastFixWithItsAddress() {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // With no fix yet, the reply carries "Location is null".
        assertEquals("Location is null", call("GET_LAST_LOCATION", "").getString("error_message"))
        // The simulated fix becomes the last known location that GET_LAST_LOCATION reads.
        shadowOf(activity().getSystemService(LocationManager::class.java)).simulateLocation(fix())
        val reply = call("GET_LAST_LOCATION", """"type":"location"""")
        assertEquals("Sejong-daero 110, Seoul", reply.getString("address"))
        assertEquals(37.5663, reply.getDouble("latitude"), 1e-9)
    }

    /**
     * Writes a zip under data/contents, where the server serves it, with one entry per name and
     * text pair.
     */
    private fun zip(name: String, vararg entries: Pair<String, String>) = java.util.zip.ZipOutputStream(File(data, "contents/$name").apply { parentFile.mkdirs() }.outputStream()).use { out ->
        for ((entry, text) in entries) {
            out.putNextEntry(java.util.zip.ZipEntry(entry))
            out.write(text.toByteArray())
        }
    }

    @Test
    fun testerUpdateDownloadsMajorThenMinorContentAndRestartsOnce() {
        // The major zip holds index.html and menu.html, and the minor zip replaces only menu.html.
        zip("content_1.zip", "contents/index.html" to "major 1", "contents/menu.html" to "menu 1")
        zip("content_1_1.zip", "contents/menu.html" to "menu 1.1")
        val storage = AppConfig.getInstance(activity())
        AppHost.call("""{"id":"TESTER_UPDATE","param":{"app_tester":true,"callback":"tester"}}""")
        val restart = "start com.galvetia.bizmob.burgerking.SlideFragmentActivity {kill_type=restart}"
        // Waits up to 20 seconds for the restart, then settles 2 seconds so that a second restart
        // would show up in the count.
        assertTrue(AppHost.runUntil(20_000) { restart in AppHost.transcript })
        AppHost.settle(2000)
        assertEquals(1, AppHost.transcript.count { it == restart })
        // Both the major and the minor content versions are stored as "1".
        assertEquals("1" to "1", storage.contentsMajorVersion to storage.contentsMinorVersion)
        val content = File(app.resource2.ImageLoader.ROOT_PATH, "contents")
        assertEquals("major 1", File(content, "index.html").readText())
        // index.html comes from the major zip and menu.html from the minor one, so the minor
        // content was applied on top of the major content.
        assertEquals("menu 1.1", File(content, "menu.html").readText())

        // A later TESTER_UPDATE call answers through its callback with result true.
        assertTrue(call("TESTER_UPDATE", """"app_tester":true""").getBoolean("result"))
    }
}
