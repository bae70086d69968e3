/*
 * Drives the app through AppHost from a cold start: splash, then the permission page until the
 * page reports the grant, then the main page. Each check reads the text lines that AppHost records
 * in its transcript. The bridge tests send JSON calls with an id and a param, as the page would,
 * and read the plugin's answer back as a javascript line that calls the page's callback by name.
 * startToMainPage is the precondition of every bridge test, because the calls are only made once
 * the main page has loaded.
 */
package com.galvetia.bizmob.burgerking

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.PluginExecutor
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import play.AppHost

/** The start as Android does it, and the bridge between the page and the plugins. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The transcript line AppHost records when the web view loads the main page; runUntil polls
     * until it appears.
     */
    private val mainPage = "load file:///android_asset/contents/index.html"

    private fun startToMainPage() {
        AppHost.start()
        AppHost.callInterface("Android.permissionGranted()")
        assertTrue(AppHost.runUntil { AppHost.transcript.contains(mainPage) })
    }

    @Test
    fun firstStartShowsSplashThenPermissionThenMainPageAndASecondStartSkipsThePermissionPage() {
        AppHost.start()
        // Before the grant, only the splash and permission pages are loaded, in that order.
        assertEquals(
            listOf("load file:///android_asset/common_pages/pages/splash.html", "load file:///android_asset/common_pages/pages/permission.html"),
            AppHost.transcript.filter { it.startsWith("load") })
        AppHost.callInterface("Android.permissionGranted()")
        assertTrue(AppHost.runUntil { AppHost.transcript.contains(mainPage) })
        assertTrue(AppHost.runUntil { AppHost.transcript.any { it.contains("EventManager.responser({eventname:'onReady'}") } })
        assertTrue(AppHost.transcript.any { it.startsWith("js   javascript:bizMOB.Device.Info = ") })

        // Takes the first activity through pause, stop and destroy, so the next start is a new
        // launch. The permission is already granted then, which is why no permission page appears.
        AppHost.controller.pause().stop().destroy()
        AppHost.start()
        assertFalse(AppHost.transcript.any { it.contains("permission.html") })
        assertTrue(AppHost.runUntil { AppHost.transcript.contains(mainPage) })
    }

    @Test
    fun pageCallsReachTheirPluginAndUnknownIdsAnswerThroughTheExceptionCallback() {
        startToMainPage()
        AppHost.call("""{"id":"CHECK_ROOTED","param":{"callback":"cb1"}}""")
        // The rooting check answers before call returns, so the callback line is already in the
        // transcript without polling. result false means the host was not found rooted.
        assertTrue(AppHost.transcript.contains("js   javascript:bizMOBCore.CallbackManager.responser({callback:'cb1'}, {message:{\"result\":false}}, {});"))
        AppHost.call("""{"id":"NO_SUCH_CALL","param":{"callback":"cb2"}}""")
        // An id with no plugin is not dropped. The reply goes to the fixed callback named
        // exception and carries the not-found message.
        assertTrue(AppHost.transcript.last().contains("{callback:'exception'}") && AppHost.transcript.last().contains("interface name not found"))
    }

    @Test
    fun aNativeCallReachesItsPluginAndListener() {
        startToMainPage()
        var answer: JsonObject2? = null
        // The native route to the same plugin: the result arrives through the given executor
        // instead of a page callback, so answer is polled until the executor has run.
        BMCManager.executeNativeCall("CHECK_ROOTED", JsonObject2().put("param", JsonObject2()), object : PluginExecutor {
            override fun execute(action: String?, params: String?, redirectObject: JsonObject2?) { answer = redirectObject }
        })
        assertTrue(AppHost.runUntil { answer != null })
        assertEquals(false, answer!!.getBoolean("result"))
    }

    @Test
    fun aServerCallOnWifiIsRefusedWhenWifiIsNotAllowed() {
        startToMainPage()
        // Wi-Fi is disallowed in storage, then reported as enabled and connected by giving the
        // connection a network id, so the app sees the device on Wi-Fi when the server call is
        // made.
        BMCManager.getStorage()!!.allowWifi = false
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(1) } as WifiInfo)
        AppHost.call("""{"id":"REQUEST_TR","param":{"callback":"cb3"}}""")
        assertTrue(AppHost.transcript.contains("dialog Wi-Fi use is not allowed. Turn off Wi-Fi and try again."))
        // The refused call never reaches its callback: the dialog is the only answer.
        assertFalse(AppHost.transcript.any { it.contains("{callback:'cb3'}") })
    }
}
