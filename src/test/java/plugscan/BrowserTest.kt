/*
 * Tests the internal browser plugin through the bridge. Property initializers run in order: each
 * test instance first serves a loopback page, then starts the app to its launcher page and keeps a
 * copy of the fragment list as main. open() sends OPEN_INTERNAL_BROWSER with that page as target
 * and returns the newest fragment, which must be the browser. The tests check its title bar, close
 * URLs, popup windows and location prompt, and that CLOSE_INTERNAL_BROWSER returns the list to
 * main and answers the page's callback through reply().
 */
package plugscan

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.galvetia.bizmob.burgerking.R
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.view.internal.BrowserFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import play.AppHost

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    private val site = serve("<html><head><title>Loopback</title></head><body>menu</body></html>")
    /**
     * toList copies the list, so later pushes and pops on BMCInit.fragmentList leave main
     * unchanged.
     */
    private val main = run { startApp(); BMCInit.fragmentList.toList() }

    private fun open(param: String): BrowserFragment {
        // param is inserted raw after a comma, so it must be one or more JSON members, such as
        // "method":"get".
        AppHost.call("""{"id":"OPEN_INTERNAL_BROWSER","param":{"target_page":"$site",$param}}""")
        // The cast throws ClassCastException if the call did not push a BrowserFragment.
        return BMCInit.fragmentList.last() as BrowserFragment
    }

    @Test
    fun browserOpensTheLoopbackPageWithItsTitleAndClosesWithAMessageToThePageBelow() {
        val browser = open(""""use_title":true,"title":"Our menu"""")
        assertTrue("load $site" in AppHost.transcript)
        assertTrue(fetch(site).contains("<title>Loopback</title>"))
        assertEquals("Our menu", browser.requireView().findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(View.VISIBLE, browser.requireView().findViewById<View>(R.id.titlebar).visibility)

        AppHost.call("""{"id":"CLOSE_INTERNAL_BROWSER","param":{"callback":"onClosed","message":{"paid":true}}}""")
        // The close call's message object comes back to the page as the reply, so paid is true.
        assertEquals(true, reply("onClosed").getBoolean("paid"))
        assertEquals(main, BMCInit.fragmentList)
    }

    @Test
    fun reachingACloseUrlClosesTheBrowser() {
        val browser = open(""""orientation":"none","use_title":true,"close_callback":"onDone","use_close_url":["$site?cancel","$site?done"]""")
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, AppHost.controller.get().requestedOrientation)
        browser.fWebView!!.loadUrl("$site?next")
        // Settling runs the posted page events for ?next, which is not a listed close URL, so the
        // browser stays on top.
        AppHost.settle()
        assertTrue(BMCInit.fragmentList.last() === browser)
        // This URL begins with the close URL $site?done but carries more query, and the test
        // expects it to close the browser and call onDone.
        browser.fWebView!!.loadUrl("$site?done&order=1")
        reply("onDone")
        assertEquals(main, BMCInit.fragmentList)
    }

    @Test
    fun aWindowThePageOpensIsClosedAgain() {
        val browser = open(""""method":"get"""")
        val chrome = shadowOf(browser.fWebView).webChromeClient
        // onCreateWindow is expected to hand the new WebView back through this transport in the
        // message's obj.
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = browser.fWebView!!.WebViewTransport() }
        assertTrue(chrome.onCreateWindow(browser.fWebView, false, true, message))
        val window = (message.obj as WebView.WebViewTransport).webView
        window.loadUrl("$site?popup")
        assertTrue(window.parent != null)
        chrome.onCloseWindow(window)
        assertEquals(null, window.parent)
        chrome.onCloseWindow(browser.fWebView!!) // the page's script closes its own window
        // Closing the browser's own main view leaves it attached.
        assertTrue(browser.fWebView!!.parent != null)
        AppHost.call("""{"id":"CLOSE_INTERNAL_BROWSER","param":{"callback":"onClosed"}}""")
        // Without a message the reply is an empty JSON object.
        assertEquals(0, reply("onClosed").length())
    }

    @Test
    fun theUserIsAskedForLocationAndAResultWithoutDataIsNoFile() {
        val browser = open(""""method":"get"""")
        val allowed = ArrayList<Boolean>()
        // The callback records only the allow flag, and nothing is recorded until the user answers
        // the dialog.
        shadowOf(browser.fWebView).webChromeClient.onGeolocationPermissionsShowPrompt(site) { _, allow, _ -> allowed.add(allow) }
        assertTrue(allowed.isEmpty())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button's work is posted, so the looper must run before allowed holds false.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false), allowed)
        browser.onActivityResult(1, Activity.RESULT_OK, null) // e.g. a camera's, which hands its picture elsewhere
    }

    @Test
    fun closingWhenNoBrowserIsOpenLeavesThePage() {
        AppHost.call("""{"id":"CLOSE_INTERNAL_BROWSER","param":{"callback":"onClosed"}}""")
        assertEquals(main, BMCInit.fragmentList)
        // The quote after onClosed matches the callback name as it appears in a reply script, so
        // any answer to onClosed would show here.
        assertTrue(AppHost.transcript.none { "onClosed'" in it && it.startsWith("js") })
    }
}
