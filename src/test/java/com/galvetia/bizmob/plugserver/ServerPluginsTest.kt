package com.galvetia.bizmob.plugserver

import android.os.Looper
import android.view.MotionEvent
import android.view.Window
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import androidkeystore.AndroidKeyStoreProvider
import app.config.AppConfig
import app.fragment.BmcFragment
import appserver.AppServer
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = android.app.Application::class)
class ServerPluginsTest {
    class Host : BmcFragment() {
        val replies = LinkedBlockingQueue<JSONObject>()
        override fun dispatchCallback(javascriptWorker: String?, callbackName: String, callbackMessage: String?) {
            replies.add(JSONObject(callbackName))
        }
        override fun executeCallback(command: String, viewId: String) {}
        override fun initWebView() {}
        override fun handleUrl(view: WebView?, url: String?) {}
        override fun dispatchWindowTouch(callback: Window.Callback?, event: MotionEvent?) = false
    }

    private lateinit var server: AppServer
    private lateinit var data: File
    private val host = Host()

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        val app = RuntimeEnvironment.getApplication()
        BMCInit.context = app
        BMCInit.LAUNCHER_ACTIVITY = com.galvetia.bizmob.burgerking.SlideFragmentActivity::class.java
        BMCLocalFileProvider.setUriPrefix(app.dataDir.path + "/")
        data = Files.createTempDirectory("appserver").toFile()
        server = AppServer(data).start()
        AppConfig.getInstance(app).apply { serverIp = server.host; serverPort = server.port.toString(); serverContext = "bizmob" }
        val activity = Robolectric.buildActivity(com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(host, "host").commitNow()
        BMCManager.setFragment(host)
    }

    @After
    fun tearDown() = server.stop()

    private fun call(json: String): JSONObject {
        BMCManager.execPluginWithJSB(json)
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            host.replies.poll()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no reply to $json")
    }

    @Test
    fun requestTr() {
        File(data, "notices.json").writeText("""[{"noticeId":"n1"},{"noticeId":"n2"},{"noticeId":"n3","endDate":"20000101000000"}]""")
        val reply = call("""{"id":"REQUEST_TR","param":{"trcode":"ZZ0007","read_timeout":10,"progress":false,"message":{"header":{},"body":{}},"callback":"cb"}}""")
        assertEquals(2, reply.getJSONObject("body").getJSONArray("list").length())
    }

    @Test
    fun encrypted() {
        println(call("""{"id":"CRYPTO_KEY_SHARE","param":{"trcode":"BM4001","callback":"cb"}}"""))
        AppConfig.USE_ENCRYPTED_COMM = true
        File(data, "notices.json").writeText("""[{"noticeId":"n1"},{"noticeId":"n2"}]""")
        val reply = call("""{"id":"REQUEST_TR","param":{"trcode":"ZZ0007","read_timeout":10,"progress":false,"message":{"header":{},"body":{}},"callback":"cb"}}""")
        AppConfig.USE_ENCRYPTED_COMM = false
        assertEquals(2, reply.getJSONObject("body").getJSONArray("list").length())
    }

    @Test
    fun sqlite() {
        println(call("""{"id":"OPEN_DATABASE","param":{"db_name":"t.db","callback":"cb"}}"""))
        println(call("""{"id":"EXECUTE_SQL","param":{"query":"CREATE TABLE t (a TEXT, b INTEGER)","callback":"cb"}}"""))
        println(call("""{"id":"BEGIN_TRANSACTION","param":{"callback":"cb"}}"""))
        println(call("""{"id":"EXECUTE_SQL","param":{"query":"INSERT INTO t VALUES (?, ?)","bind_array":["x",1],"callback":"cb"}}"""))
        println(call("""{"id":"ROLLBACK_TRANSACTION","param":{"callback":"cb"}}"""))
        println(call("""{"id":"EXECUTE_SQL","param":{"query":"INSERT INTO t VALUES (?, ?)","bind_array":["y",2],"callback":"cb"}}"""))
        println(call("""{"id":"EXECUTE_SELECT","param":{"query":"SELECT * FROM t WHERE b > ?","bind_array":[0],"callback":"cb"}}"""))
    }

    @Test
    fun http() {
        File(data, "notices.json").writeText("""[{"noticeId":"n1"},{"noticeId":"n2"}]""")
        val url = "http://${server.host}:${server.port}/bizmob/"
        println(call("""{"id":"REQUEST_HTTP","param":{"url":"${url}ZZ0007.json","data":{"header":{},"body":{}},"callback":"cb"}}"""))
        println(call("""{"id":"REQUEST_HTTP","param":{"url":"http://${server.host}:1/x","callback":"cb"}}"""))
        val f1 = File(data, "a.txt").apply { writeText("aaa") }
        val f2 = File(data, "b.txt").apply { writeText("bb") }
        println(call("""{"id":"REQUEST_HTTP_FILE","param":{"timeout":5,"list":[{"url":"${url}upload/","header":{},"body":{"k":"v"},"fileUrl":"${f1.path}","filename":"a.txt"},{"url":"${url}upload/","header":{},"body":{},"fileUrl":"${f2.path}","filename":"b.txt"}],"callback":"cb"}}"""))
    }

    @Test
    fun contacts() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(contactsprovider.ContactsProvider::class.java, android.provider.ContactsContract.AUTHORITY)
        for ((name, phone) in listOf("Kim Minsu" to "010-1111-2222", "Lee Jiwon" to "010-3333-4444")) {
            val raw = app.contentResolver.insert(android.provider.ContactsContract.RawContacts.CONTENT_URI, android.content.ContentValues())!!
            val id = android.content.ContentUris.parseId(raw)
            app.contentResolver.insert(android.provider.ContactsContract.Data.CONTENT_URI, android.content.ContentValues().apply {
                put("raw_contact_id", id); put("mimetype", android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE); put("data1", name) })
            app.contentResolver.insert(android.provider.ContactsContract.Data.CONTENT_URI, android.content.ContentValues().apply {
                put("raw_contact_id", id); put("mimetype", android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE); put("data1", phone); put("data2", 2) })
        }
        println(call("""{"id":"GET_CONTACT","param":{"search_type":"name","search_text":"","callback":"cb"}}"""))
        println(call("""{"id":"GET_CONTACT","param":{"search_type":"phone","search_text":"3333","callback":"cb"}}"""))
        println(call("""{"id":"GET_CONTACT","param":{"search_type":"phone","callback":"cb"}}"""))
        BMCManager.execPluginWithJSB("""{"id":"OPEN_CONTACTS","param":{"callback":"cb"}}""")
        val activity = host.requireActivity()
        var started: android.content.Intent? = null
        while (started == null) { shadowOf(Looper.getMainLooper()).idle(); started = shadowOf(activity).nextStartedActivityForResult?.intent; Thread.sleep(20) }
        shadowOf(activity).receiveResult(started, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.content.ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, 2)))
        println(call("""{"id":"GET_CONTACT","param":{"search_type":"phone","search_text":"","callback":"cb"}}"""))
    }

    @Test
    fun location() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = host.requireActivity().getSystemService(android.location.LocationManager::class.java)
        val fix = android.location.Location("gps").apply { latitude = 37.5; longitude = 127.0; time = System.currentTimeMillis() }
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowGeocoder>(android.location.Geocoder(app)).setFromLocation(listOf(android.location.Address(java.util.Locale.KOREA).apply { setAddressLine(0, "Seoul") }))
        BMCManager.execPluginWithJSB("""{"id":"GET_LOCATION","param":{"callback":"cb"}}""")
        val end = System.currentTimeMillis() + 10000
        var reply: JSONObject? = null
        while (reply == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(lm).simulateLocation(fix); reply = host.replies.poll(); Thread.sleep(20) }
        println(reply)
        println("PROVIDERS " + lm.getProviders(true) + " " + shadowOf(lm).getLocationUpdateListeners() + " " + lm.getLastKnownLocation("gps"))
        println(call("""{"id":"GET_LAST_LOCATION","param":{"callback":"cb"}}"""))
        println(call("""{"id":"GET_LAST_LOCATION","param":{"type":"check","callback":"cb"}}"""))
    }
}
