/*
 * Calls the device, storage, crypto and app-control plugins as the page does, through MainPage. It
 * then checks what the app sends back to the page, either a callback reply read with reply or a
 * page global such as bizMOB.FStorage read with global. Every test begins with MainPage.start,
 * which clears the transcript, so each reply or global that is read comes from this test's own
 * calls. The storage tests chain calls and read the global after each SET, and at that point it
 * holds the store's full contents.
 */
package com.galvetia.bizmob.plugdev

import android.os.Build
import app.config.AppConfig
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider
import com.galvetia.bizmob.core.util.CryptoUtil
import com.galvetia.bizmob.plugdev.MainPage.call
import com.galvetia.bizmob.plugdev.MainPage.global
import com.galvetia.bizmob.plugdev.MainPage.reply
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import play.AppHost
import java.io.File

/** Device info, the page's stores, crypto, the call-id list, exit and session, the back key. */
@RunWith(RobolectricTestRunner::class)
class DeviceStorageTest {
    @Before
    fun start() {
        MainPage.start()
    }

    /**
     * Builds the list form that the set calls take, e.g. items("a" to "1") gives
     * {"data":[{"key":"a","value":"1"}]}.
     */
    private fun items(vararg kv: Pair<String, String>) =
        JSONObject().put("data", JSONArray(kv.map { JSONObject().put("key", it.first).put("value", it.second) }))

    /**
     * Builds {"data":[keys]} for the remove calls.
     */
    private fun keys(vararg k: String) = JSONObject().put("data", JSONArray(k))

    @Test
    fun deviceInfoDescribesThisDeviceAndAppOnLoadAndOnCall() {
        // Device info is pushed into a page global while the page loads, before any call is made.
        assertTrue(AppHost.runUntil { global("bizMOB.Device.Info") != null })
        assertTrue(global("bizMOB.Device.Info")!!.getBoolean("result"))
        call("GET_DEVICEINFO", JSONObject().put("callback", "onInfo"))
        val info = reply("onInfo")!!
        assertTrue(info.getBoolean("result"))
        // device_id is the Android id that MainPage.start put on the device, encrypted by
        // CryptoUtil and prefixed with andbz_.
        assertEquals("andbz_" + CryptoUtil.encrypt(MainPage.ANDROID_ID), info.getString("device_id"))
        assertEquals(Build.MODEL, info.getString("model"))
        // The three version parts come as separate fields and are joined here with slashes.
        assertEquals("1/0/0", "${info["app_major_version"]}/${info["app_minor_version"]}/${info["app_build_version"]}")
        assertEquals(AppConfig.APP_CONFIG_JSON.toString(), info.getString("app_config"))
        assertFalse(info.getBoolean("camera_cutout"))
    }

    @Test
    fun fStorageIsSetRemovedAndClearedAndShownToThePage() {
        call("SET_FSTORAGE", items("menu" to "burger", "size" to "L"))
        assertEquals(mapOf("menu" to "burger", "size" to "L"), global("bizMOB.FStorage")!!.toMap())
        call("REMOVE_FSTORAGE", keys("menu"))
        call("SET_FSTORAGE", items("drink" to "cola"))
        // The remove took menu away, and the later SET added drink alongside the size that
        // remained.
        assertEquals(mapOf("size" to "L", "drink" to "cola"), global("bizMOB.FStorage")!!.toMap())
        call("CLEAR_FSTORAGE")
        call("SET_FSTORAGE", items("side" to "fries"))
        // After CLEAR, the next SET shows only the new item.
        assertEquals(mapOf("side" to "fries"), global("bizMOB.FStorage")!!.toMap())
        // An item without its value: the store is left as it was.
        call("SET_FSTORAGE", JSONObject().put("data", JSONArray().put(JSONObject().put("key", "x"))))
        assertEquals(mapOf("side" to "fries"), global("bizMOB.FStorage")!!.toMap())
    }

    @Test
    fun pStorageIsStillThereWhenTheAppIsStartedAgain() {
        call("SET_PSTORAGE", items("member" to "m-1", "store" to "s-7"))
        call("REMOVE_PSTORAGE", keys("store"))
        // Keys not given as a list: nothing is removed.
        call("REMOVE_PSTORAGE", JSONObject().put("data", "member"))
        // A second launch in the same process. start clears the transcript, so the global read
        // next can only come from GET_PSTORAGE after the restart.
        MainPage.start()
        call("GET_PSTORAGE")
        // Only member remains: store was removed by the list call, and the string form of the keys
        // removed nothing.
        assertEquals(mapOf("member" to "m-1"), global("bizMOB.PStorage")!!.toMap())
    }

    @Test
    fun internalStorageKeepsAValueInANamedFile() {
        // Every call uses the key coupon and answers onStore. shared_prefs names the
        // SharedPreferences file that holds the value.
        fun store(type: String, vararg extra: Pair<String, String>) {
            val param = JSONObject().put("callback", "onStore").put("type", type).put("key", "coupon")
            extra.forEach { param.put(it.first, it.second) }
            call("INTERNAL_STORAGE", param)
        }
        store("set", "value" to "C-100", "shared_prefs" to "wallet")
        assertTrue(reply("onStore")!!.getBoolean("result"))
        // Reads the value straight from the wallet SharedPreferences file, opened with mode 0,
        // which is private.
        assertEquals("C-100", MainPage.app.getSharedPreferences("wallet", 0).getString("coupon", null))
        store("get", "shared_prefs" to "wallet")
        assertEquals("C-100", reply("onStore")!!.getString("value"))
        store("remove", "shared_prefs" to "wallet")
        store("get", "shared_prefs" to "wallet")
        // A removed key gives a reply without a value field, not a failure.
        assertFalse(reply("onStore")!!.has("value"))
        store("get")
        // Without shared_prefs the call fails with result false.
        assertFalse(reply("onStore")!!.getBoolean("result"))
    }

    @Test
    fun encDecHashesEncodesAndEncryptsBack() {
        // The same 32-character key is used for every type, so each encryption and its decryption
        // match.
        fun run(type: String, value: String, vararg extra: Pair<String, String>): JSONObject {
            val param = JSONObject().put("callback", "onCrypt").put("type", type).put("value", value)
                .put("key", "0123456789abcdef0123456789abcdef")
            extra.forEach { param.put(it.first, it.second) }
            call("ENC_DEC", param)
            return reply("onCrypt")!!
        }
        // The encrypted text is checked only by decrypting it back, not by its form.
        val sealed = run("aes256enc", "Whopper set x2").getString("result_value")
        assertEquals("Whopper set x2", run("aes256dec", sealed).getString("result_value"))
        // The salt goes after the value: sha256("ab" + "c") is sha256("abc").
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            run("sha256", "ab", "salt" to "c").getString("result_value"))
        // des256enc and des256dec are checked the same way, by a round trip.
        val encoded = run("des256enc", "hello").getString("result_value")
        assertEquals("hello", run("des256dec", encoded).getString("result_value"))
        val unknown = run("rot13", "hello")
        assertFalse(unknown.getBoolean("result"))
        // An unknown type gives result false and a fixed error message.
        assertEquals("type이 잘못 정의 되었습니다.", unknown.getString("error_message"))
    }

    @Test
    fun registeredCallIdsAreListedOnlyToACallback() {
        call("GET_REGISTERED_CALL_IDS", JSONObject().put("callback", "onIds"))
        val ids = reply("onIds")!!.getJSONArray("list").toList()
        assertTrue(ids.containsAll(listOf("GET_DEVICEINFO", "SET_PSTORAGE", "SHAKE", "PREVENT_SCREENSHOT")))
        val before = AppHost.transcript.size
        call("GET_REGISTERED_CALL_IDS", JSONObject())
        // Without a callback the call gets no reply. The only new transcript line is the page's
        // own call as AppHost recorded it, with an empty param.
        assertEquals(listOf("page {\"id\":\"GET_REGISTERED_CALL_IDS\",\"param\":{}}"), AppHost.transcript.drop(before))
    }

    @Test
    fun exitRelaunchesTheAppWithoutDownloadsAndSessionTimeoutIsSet() {
        // A file in the download directory of the app's local file provider, used to show that the
        // exit removes downloads.
        val download = File(BMCLocalFileProvider.getUriPrefix(), "download/old.zip").apply { parentFile!!.mkdirs(); writeText("x") }
        call("EXIT_APP", JSONObject().put("kill_type", "restart"))
        // The relaunch intent targets SlideFragmentActivity and carries kill_type=restart as an
        // extra.
        assertTrue(MainPage.last("start ")!!.startsWith("start com.galvetia.bizmob.burgerking.SlideFragmentActivity {kill_type=restart}"))
        assertFalse(download.exists())

        call("SET_SESSION_TIMEOUT", JSONObject().put("callback", "onSession").put("session_timeout", 600))
        assertEquals(600, reply("onSession")!!.getInt("session_timeout"))
        call("SET_SESSION_TIMEOUT", JSONObject().put("callback", "onSession").put("session_timeout", "ten"))
        // A session_timeout that is not a number is answered with error code ERR001.
        assertEquals("ERR001", reply("onSession")!!.getJSONObject("error").getString("code"))
    }

    @Test
    fun backKeyHandlingIsHandedToThePageAndBack() {
        // The back-key flag belongs to the last fragment the app opened, which is the main page.
        val page = BMCInit.fragmentList.last()
        call("ADD_EVENT_BACKBUTTON", JSONObject().put("useBackEvent", false))
        assertFalse(page.backAction)
        call("ADD_EVENT_BACKBUTTON", JSONObject().put("useBackEvent", true))
        assertTrue(page.backAction)
        call("ADD_EVENT_BACKBUTTON")
        // Without a param the flag goes back to false, the same as useBackEvent false.
        assertFalse(page.backAction)
    }

    /**
     * Reads every key of a flat JSON object as a string, e.g. {"a":"1"} gives mapOf("a" to "1").
     */
    private fun JSONObject.toMap() = keys().asSequence().associateWith { getString(it) }
    private fun JSONArray.toList() = (0 until length()).map { getString(it) }
}
