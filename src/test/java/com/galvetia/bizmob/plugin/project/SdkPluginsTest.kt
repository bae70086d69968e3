/*
 * Starts the app under Robolectric through AppHost and checks each SDK plugin by the reply its
 * callback gets on the page. mainPage() must run first: it starts the app, grants permissions and
 * waits for the launcher page. After that, call() sends one plugin request with a fresh callback
 * name cbN and parses the JSON message out of the transcript line that answers it. The counter
 * lives in the companion object, so callback names are never reused between tests that share the
 * class. The push and Braze-link tests go further: they follow the intents the app starts and
 * check the events and external data the page then receives.
 */
package com.galvetia.bizmob.plugin.project

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import com.amplitude.core.Amplitude
import com.amplitude.core.events.BaseEvent
import com.amplitude.core.platform.Plugin
import com.appsflyer.AppsFlyerProperties
import com.braze.enums.Channel
import com.braze.ui.BrazeDeeplinkHandler
import com.galvetia.bizmob.burgerking.Init
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.fcm.BMFirebaseMessagingService
import com.galvetia.bizmob.view.DummyActivity
import com.galvetia.bizmob.view.LauncherFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import play.AppHost

/** The SDK plugins, called by the page on the started app; replies read where the page gets them. */
@RunWith(RobolectricTestRunner::class)
class SdkPluginsTest {

    @Test
    fun braze() {
        mainPage()
        // The user id stored by regist_user_id is what retrieve_user_id later returns.
        assertEquals(true, call("BRAZE", """{"type":"regist_user_id","user_id":"member-7"}""").get("result"))
        assertEquals("member-7", call("BRAZE", """{"type":"retrieve_user_id"}""").getString("user_id"))
        assertEquals(true, call("BRAZE", """{"type":"log_event","data":{"event_name":"order","properties":{"menu":"set","count":2}}}""").get("result"))
        assertEquals(true, call("BRAZE", """{"type":"log_purchase_data","data":{"product_id":"p1","currency":"KRW","price":8900,"quantity":2}}""").get("result"))
        // attribute_type "array" sends a JSON array as the value, not a single string.
        assertEquals(true, call("BRAZE", """{"type":"set_user_attribute","data":{"attribute_key":"tags","attribute_type":"array","attribute_value":["a","b"]}}""").get("result"))
        // Every type but three needs data.
        assertEquals(false, call("BRAZE", """{"type":"log_event"}""").get("result"))
    }

    @Test
    fun appsFlyer() {
        mainPage()
        assertEquals(true, call("APPSFLYER", """{"type":"regist_user_id","user_id":"member-7"}""").get("result"))
        // Reading AppsFlyerProperties shows that the id reached the SDK itself, not just the
        // reply.
        assertEquals("member-7", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID))
        // An event without data can't be built.
        assertEquals(false, call("APPSFLYER", """{"type":"log_event"}""").get("result"))
    }

    @Test
    fun oneLink() {
        mainPage()
        // The template becomes the link path, deep_link_value becomes a query parameter, and each
        // options entry becomes a parameter of its own.
        val reply = call("ONELINK", """{"one_link_template":"AbCd","deep_link_value":"menu","options":{"af_og_title":"Menu"}}""")
        val url = reply.getString("onelink_url")
        // Passing url as the assertion message prints the whole link when a part is missing.
        assertTrue(url, url.contains("/AbCd?") && url.contains("deep_link_value=menu") && url.contains("af_og_title=Menu")
            && url.contains("af_dp=exampleapp") && url.contains("af_force_deeplink=true"))
        // Without one_link_template no link is built and result is false.
        assertEquals(false, call("ONELINK", """{"deep_link_value":"menu"}""").get("result"))
    }

    @Test
    fun amplitude() {
        mainPage()
        val events = mutableListOf<BaseEvent>()
        // A Before plugin sees each event before Amplitude sends it, so it collects what the
        // plugin actually logged.
        Init.getAmplitude()!!.add(object : Plugin {
            override val type = Plugin.Type.Before
            override lateinit var amplitude: Amplitude
            override fun execute(event: BaseEvent): BaseEvent { events += event; return event }
        })
        assertEquals(true, call("AMPLITUDE", """{"type":"log_event","data":{"event_name":"order","properties":{"menu":"set","count":2}}}""").get("result"))
        assertEquals(true, call("AMPLITUDE", """{"type":"set_user_attribute","data":{"grade":"gold","visits":3}}""").get("result"))
        assertEquals(true, call("AMPLITUDE", """{"type":"regist_user_id","user_id":"member-7"}""").get("result"))
        // Amplitude processes events off the calling thread, so the test waits until both the
        // order event and the identify event have reached the plugin.
        AppHost.runUntil { events.size >= 2 }
        assertEquals(mapOf("menu" to "set", "count" to 2), events.first { it.eventType == "order" }.eventProperties)
        // set_user_attribute arrives as a $identify event whose properties sit under the $set
        // operation, with numbers kept as numbers.
        assertEquals(mapOf("grade" to "gold", "visits" to 3), events.first { it.eventType == "\$identify" }.userProperties!!["\$set"])
        assertEquals("member-7", Init.getAmplitude()!!.getUserId())
        assertEquals(Init.getAmplitude()!!.getDeviceId(), call("AMPLITUDE", """{"type":"get_ids"}""").getString("device_id"))
        // A user id of only a space is rejected.
        assertEquals(false, call("AMPLITUDE", """{"type":"regist_user_id","user_id":" "}""").get("result"))
        // Without data: one reply, false.
        assertEquals(false, call("AMPLITUDE", """{"type":"log_event"}""").get("result"))
        AppHost.settle()
        // After settle() any late second reply would be visible; n is still the log_event call's
        // number, so exactly one line for that callback means it was answered once.
        assertEquals(1, AppHost.transcript.count { it.contains("{callback:'cb$n'}") })
        assertEquals(true, call("AMPLITUDE", """{"type":"logout"}""").get("result"))
        // logout clears the user id on the Amplitude instance.
        assertEquals(null, Init.getAmplitude()!!.getUserId())
    }

    @Test
    fun kakao() {
        mainPage()
        val first = call("KAKAO", """{"type":"login"}""").getJSONObject("data")
        assertEquals(1001L, first.getLong("id"))
        assertEquals("kakao.user@example.com", first.getString("email"))
        assertEquals("Kakao User", first.getString("nickname"))
        val second = call("KAKAO", """{"type":"login"}""").getJSONObject("data")
        // Each login issues a new access token, so the two logins must differ.
        assertNotEquals(first.getString("access_token"), second.getString("access_token"))
        assertEquals(true, call("KAKAO", """{"type":"logout"}""").get("result"))
        // Logged out: there is no token left to log out or unlink.
        val error = call("KAKAO", """{"type":"unlink"}""")
        assertEquals(false, error.get("result"))
        assertEquals("TokenNotFound", error.getJSONObject("error").getString("code"))
        call("KAKAO", """{"type":"login"}""")
        // A fresh login restores a token, so unlink succeeds again.
        assertEquals(true, call("KAKAO", """{"type":"unlink"}""").get("result"))
    }

    @Test
    fun naver() {
        mainPage()
        val data = call("NAVER", """{"type":"login"}""").getJSONObject("data")
        assertEquals("naver-2002", data.getString("id"))
        assertEquals("Naver User", data.getString("nickname"))
        assertTrue(data.getString("access_token").isNotEmpty() && data.getString("refresh_token").isNotEmpty())
        assertEquals(true, call("NAVER", """{"type":"logout"}""").get("result"))
        val error = call("NAVER", """{"type":"unlink"}""")
        assertEquals(false, error.get("result"))
        // The Naver plugin reports a missing token as invalid_token, where the Kakao one uses
        // TokenNotFound.
        assertEquals("invalid_token", error.getJSONObject("error").getString("code"))
        call("NAVER", """{"type":"login"}""")
        assertEquals(true, call("NAVER", """{"type":"unlink"}""").get("result"))
    }

    @Test
    fun push() {
        val app = RuntimeEnvironment.getApplication()
        // The service is created without the app running, so the notification path is tested on
        // its own.
        val service = Robolectric.buildService(BMFirebaseMessagingService::class.java).create().get()
        // As the platform hands an FCM message to the app's messaging service.
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("title", "Sale").putExtra("body", "Today only").putExtra("event_id", "e-9"))
        val manager = app.getSystemService(NotificationManager::class.java)
        // single() fails unless exactly one notification was posted for the message.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Sale", shadowOf(notification).contentTitle)
        // The notification must use the channel that the service registered under CHANNEL_ID.
        assertEquals(manager.getNotificationChannel(BMFirebaseMessagingService.CHANNEL_ID).id, notification.channelId)
        // Sending the content intent acts as a tap on the notification; the next line finds and
        // runs the DummyActivity it starts.
        notification.contentIntent.send()
        Robolectric.buildActivity(DummyActivity::class.java, started { it.component?.className == DummyActivity::class.java.name }).setup()
        // The app must then start with an intent carrying external_callback onPush; the page must
        // receive an onPush event holding the message's event_id.
        mainPage(started { it.getStringExtra("external_callback") == "onPush" })
        assertTrue(AppHost.runUntil { AppHost.transcript.any { it.contains("{eventname:'onPush'}") && it.contains("\"event_id\":\"e-9\"") } })
        // A new registration token is the device's push key (on a device that has an id).
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // A NEW_TOKEN intent hands the service a fresh registration token.
        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"))
        // GET_DEVICEINFO then reports that token as push_key.
        assertEquals("token-1", call("GET_DEVICEINFO", "{}").getString("push_key"))
    }

    @Test
    fun brazeDeepLink() {
        mainPage()
        // As Braze opens a push's or in-app message's link.
        val handler = BrazeDeeplinkHandler.getInstance()
        // Braze opens the link as it would from a push, through the app's deeplink handler.
        handler.gotoUri(RuntimeEnvironment.getApplication(),
            handler.createUriActionFromUrlString("exampleapp://menu?a=1&b=2", null, false, Channel.PUSH)!!)
        AppHost.settle()
        // The query a=1&b=2 becomes a JSON object, which is passed to bkr.deepLink on the page and
        // sent as external_data on a started activity.
        assertTrue(AppHost.transcript.any { it.contains("bkr.deepLink({\"a\":\"1\",\"b\":\"2\"})") })
        assertTrue(AppHost.transcript.any { it.startsWith("start ") && it.contains("external_data={\"a\":\"1\",\"b\":\"2\"}") })
    }

    /** The first activity started since the last look that [match]es. */
    private fun started(match: (Intent) -> Boolean): Intent =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.first(match)

    /** Starts the app as Android does (with the intent, if given) and goes on to its main page. */
    fun mainPage(intent: Intent? = null) {
        AppHost.start(intent)
        // Answers the app's permission request as the page would, so startup can go on.
        AppHost.callInterface("Android.permissionGranted()")
        // Both conditions are needed: the LauncherFragment must be on top and it must have a page
        // that can take calls.
        assertTrue(AppHost.runUntil { BMCInit.fragmentList.lastOrNull() is LauncherFragment && AppHost.page() != null })
    }

    /** The page's call of plugin [id] with [param]; the reply that its callback gets. */
    fun call(id: String, param: String): JSONObject {
        val callback = "cb${++n}"
        // The caller's param is parsed and given the callback, so param must be a JSON object.
        AppHost.call("""{"id":"$id","param":${JSONObject(param).put("callback", callback)}}""")
        val head = "{callback:'$callback'}, {message:"
        var line: String? = null
        // lastOrNull takes the newest reply for this callback, and the assertion names the param
        // if none arrives.
        assertTrue("no reply to $param", AppHost.runUntil { line = AppHost.transcript.lastOrNull { it.contains(head) }; line != null })
        // Strips the prefix and the trailing "});", so "…{callback:'cb3'},
        // {message:{"result":true}});" gives {"result":true}.
        return JSONObject(line!!.substringAfter(head).substringBeforeLast("});"))
    }

    companion object {
        private var n = 0
    }
}
