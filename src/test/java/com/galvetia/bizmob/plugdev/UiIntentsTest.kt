/*
 * Calls the page-facing plugins that show UI or hand work to other apps, and checks the results on
 * Robolectric's shadows: toasts, dialogs, started intents, requested permissions, window flags and
 * sensor listeners. Plugins that start an activity are called through MainPage.started, which
 * returns the intent once the app has started it. The others go through call and answer the page's
 * callback. Each test begins with MainPage.start, and its activity is kept for the checks that
 * need the window or the permission result.
 */
package com.galvetia.bizmob.plugdev

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import com.galvetia.bizmob.burgerking.SlideFragmentActivity
import com.galvetia.bizmob.plugdev.MainPage.call
import com.galvetia.bizmob.plugdev.MainPage.reply
import com.galvetia.bizmob.plugdev.MainPage.started
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.SensorEventBuilder
import play.AppHost
import shake.ShakeDetector
import java.io.File

/** Toasts, alerts, other apps opened for the page, settings, screenshots, shakes and reviews. */
@RunWith(RobolectricTestRunner::class)
class UiIntentsTest {
    private lateinit var activity: SlideFragmentActivity

    @Before
    fun start() {
        activity = MainPage.start()
    }

    /**
     * Builds the param object from pairs, e.g. param("a" to 1) gives {"a":1}.
     */
    private fun param(vararg kv: Pair<String, Any>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }

    @Test
    fun messageIsToasted() {
        call("SHOW_MESSAGE", param("message" to "Order received", "duration" to "long"))
        assertEquals("Order received", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        call("SHOW_MESSAGE")
        // Without a message nothing is toasted, so the count stays at one.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun popupCallsBackThePressedButton() {
        // Each button gets a callback named on plus its text, so pressing Delivery answers
        // onDelivery.
        fun buttons(vararg names: String) = JSONArray(names.map { JSONObject().put("text", it).put("callback", "on$it") })
        call("POPUP_MESSAGE_BOX", param("title" to "Cart", "message" to "Pick", "buttons" to buttons("Pickup", "Delivery", "Cancel")))
        // With three buttons the app shows a list, and item 1 is the second button.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        AppHost.settle()
        // The callback of the pressed button gets an empty message.
        assertEquals(JSONObject().toString(), reply("onDelivery").toString())

        call("POPUP_MESSAGE_BOX", param("message" to "Leave?", "buttons" to buttons("Stay", "Leave")))
        val twoButtons = ShadowDialog.getLatestDialog() as AlertDialog
        // With two buttons the last one is the positive button and the first one is the negative
        // button.
        assertEquals("Leave", twoButtons.getButton(AlertDialog.BUTTON_POSITIVE).text)
        twoButtons.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppHost.settle()
        assertEquals(JSONObject().toString(), reply("onStay").toString())

        // Without buttons nothing is shown, and the app goes on.
        call("POPUP_MESSAGE_BOX", param("message" to "No buttons"))
        // The latest dialog is still the two-button one, so no new dialog was built.
        assertTrue(ShadowDialog.getLatestDialog() === twoButtons)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun browserAndMapAreOpened() {
        val browse = started("OPEN_EXTERNAL_BROWSER", param("url" to "https://example.com/menu"))
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("https://example.com/menu", browse.dataString)
        // The location goes unencoded into a geo query at 0,0.
        assertEquals("geo:0,0?q=Seoul Station", started("SHOW_MAP", param("location" to "Seoul Station")).dataString)
        call("OPEN_EXTERNAL_BROWSER", param())
        // A call without a url opens nothing.
        assertNull(shadowOf(MainPage.app).nextStartedActivity)
    }

    @Test
    fun textUrlsAndFilesAreShared() {
        // The app starts a chooser, and the intent being shared is the chooser's EXTRA_INTENT.
        fun shared(chooser: Intent): Intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
        val text = shared(started("SHARE_SNS", param("type" to "text", "text" to "Free fries today")))
        assertEquals("Free fries today", text.getStringExtra(Intent.EXTRA_TEXT))

        val url = started("SHARE_URL", param("callback" to "onUrl", "url" to "https://example.com/e/1"))
        assertEquals("https://example.com/e/1", shared(url).getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("https://example.com/e/1", url.getStringExtra(Intent.EXTRA_TITLE))
        // The onUrl reply may arrive after the chooser has started, so it is waited for instead of
        // read at once.
        assertTrue(AppHost.runUntil { reply("onUrl")?.getBoolean("result") == true })

        val receipt = File(MainPage.app.filesDir, "receipt.txt").apply { writeText("1 Whopper") }
        val file = shared(started("SHARE_SNS", param("type" to "file", "file" to receipt.path)))
        val uri = file.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is shared as a content URI of the app's file provider, and the test reads its
        // content back through that URI.
        assertEquals("com.galvetia.bizmob.burgerking.fileprovider", uri.authority)
        assertEquals("1 Whopper", MainPage.app.contentResolver.openInputStream(uri)!!.reader().readText())

        call("SHARE_SNS", param("callback" to "onShare", "type" to "audio"))
        // An unsupported share type is answered with ERR001.
        assertEquals("ERR001", reply("onShare")!!.getJSONObject("error").getString("code"))
    }

    @Test
    fun dialerAndSmsComposerAreOpened() {
        val dial = started("TEL", param("number" to "02-123-4567"))
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // Non-digits are stripped from the number, so 02-123-4567 becomes tel:021234567.
        assertEquals("tel:021234567", dial.dataString)

        call("SMS", param("callback" to "onSms", "number" to "010-1234-5678", "message" to "hi"))
        // While no app can take sms: intents, the call fails with PLG001.
        assertEquals("PLG001", reply("onSms")!!.getJSONObject("error").getString("code"))
        val smsApp = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.sms"; name = "Compose"; applicationInfo = ApplicationInfo().apply { packageName = "com.example.sms" } }
        }
        // Registers an app for ACTION_SENDTO with sms:, so the second call finds one.
        shadowOf(MainPage.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("sms:")), smsApp)
        val sms = started("SMS", param("number" to "010-1234-5678", "message" to " hi "))
        // The number is reduced to digits and the message is trimmed: " hi " becomes hi.
        assertEquals("smsto:01012345678", sms.dataString)
        assertEquals("hi", sms.getStringExtra("sms_body"))
    }

    @Test
    fun pushStateIsReportedAndItsSettingsOpened() {
        call("CHECK_PUSH", param("callback" to "onPush"))
        // Notifications are enabled on this host at the start, so result is true.
        assertTrue(reply("onPush")!!.getBoolean("result"))
        shadowOf(MainPage.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        call("CHECK_PUSH", param("callback" to "onPush", "type" to "check"))
        assertFalse(reply("onPush")!!.getBoolean("result"))
        // type setting opens the app's notification settings instead of answering a callback.
        val settings = started("CHECK_PUSH", param("type" to "setting"))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(MainPage.app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun settingsReportPushAndLocationAndAskForLocation() {
        call("SETTING", param("callback" to "onSetting", "type" to "get"))
        reply("onSetting")!!.let {
            assertTrue(it.getBoolean("app_push_enabled"))
            // Location permission has not been granted at this point.
            assertFalse(it.getBoolean("permission_location"))
        }
        call("SETTING", param("callback" to "onSetting", "type" to "request_permission_location"))
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        // The grant is recorded on the application, and the result is then passed to the activity
        // by hand, as the system would do; 0 means granted.
        shadowOf(MainPage.app).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        // settle lets the app's answer reach the page before reply reads it.
        AppHost.settle()
        reply("onSetting")!!.let {
            assertTrue(it.getBoolean("result"))
            assertEquals("location", it.getString("permission"))
        }
        // type app opens this app's details screen through a package: URI.
        val details = started("SETTING", param("type" to "app"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:" + MainPage.app.packageName, details.dataString)
    }

    @Test
    fun screenshotsAreBlockedThenAllowed() {
        // True while FLAG_SECURE is set on the activity's window, which blocks screenshots.
        fun secure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        call("PREVENT_SCREENSHOT", param("callback" to "onShot", "prevent" to true))
        assertTrue(secure())
        assertEquals("prevent", reply("onShot")!!.getString("status"))
        call("PREVENT_SCREENSHOT", param("callback" to "onShot", "prevent" to false))
        assertFalse(secure())
        assertEquals("allow", reply("onShot")!!.getString("status"))
    }

    @Test
    fun shakesReachThePageWhileDetectionIsOn() {
        val sensors = MainPage.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Registered before the SHAKE call, so detection has an accelerometer to listen to.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        call("SHAKE", param("shaking" to true))
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(20f, 25f, 9.8f)).build())
        AppHost.settle()
        assertEquals("Shake", MainPage.event("onShakeDetect")!!.getString("type"))
        call("SHAKE", param("shaking" to false))
        // Turning detection off unregisters ShakeDetector from the sensor manager.
        assertFalse(shadowOf(sensors).hasListener(ShakeDetector))
    }

    @Test
    fun reviewIsAskedOfPlaysClient() {
        call("IN_APP_REVIEW", param("callback" to "onReview"))
        // This host has no Play Store: Play's client says so, and the page gets no reply.
        assertTrue(ShadowLog.getLogsForTag("InAppReviewPlugin").any { it.msg == "ReViewError: -1" })
        assertNull(reply("onReview"))
    }
}
