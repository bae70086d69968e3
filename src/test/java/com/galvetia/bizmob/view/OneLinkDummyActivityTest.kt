/*
 * Opens OneLinkDummyActivity with view intents while the app's main page is up, and checks that it
 * finishes every time. A link with a query must also reach the page as a bkr.deepLink call whose
 * parameters form a JSON object. open builds the activity first and then has AppsFlyer process the
 * same intent, and the test then waits on the activity finishing.
 */
package com.galvetia.bizmob.view

import android.content.Intent
import android.net.Uri
import com.appsflyer.AppsFlyerLib
import com.galvetia.bizmob.plugin.project.SdkPluginsTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import play.AppHost

/** The AppsFlyer deep-link trampoline, opened by a link while the app runs. */
@RunWith(RobolectricTestRunner::class)
class OneLinkDummyActivityTest {
    @Test
    fun deepLink() {
        // Reuses another test's setup to bring the app to its main page before any link is opened.
        SdkPluginsTest().mainPage()
        val link = open("exampleapp://menu?c=3&d=4")
        assertTrue(AppHost.runUntil(20_000) { link.get().isFinishing })
        // Lets the page's script be recorded after the trampoline closes.
        AppHost.settle()
        // The query c=3&d=4 must arrive as {"c":"3","d":"4"}.
        assertTrue(AppHost.transcript.any { it.contains("bkr.deepLink({\"c\":\"3\",\"d\":\"4\"})") })
        // A link without a query still closes the trampoline.
        assertTrue(AppHost.runUntil(20_000) { open("exampleapp://menu").get().isFinishing })
        // So does one opened without a link of its own.
        val bare = Robolectric.buildActivity(OneLinkDummyActivity::class.java, Intent(Intent.ACTION_VIEW)).setup()
        AppsFlyerLib.getInstance().performOnDeepLinking(Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://menu")), RuntimeEnvironment.getApplication())
        assertTrue(AppHost.runUntil(20_000) { bare.get().isFinishing })
    }

    /** Opens the trampoline with the link; AppsFlyer resolves the link of the running app's new intent. */
    private fun open(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).let {
        val activity = Robolectric.buildActivity(OneLinkDummyActivity::class.java, it).setup()
        AppsFlyerLib.getInstance().performOnDeepLinking(it, RuntimeEnvironment.getApplication())
        activity
    }
}
