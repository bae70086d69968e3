/*
 * Tests the PREPAID payment plugin. Every test starts the app and serves a module page whose
 * script posts CloseWebView to androidBridge. A PREPAID call starts KPWebView for a result,
 * runStarted plays that activity, and the test checks the answer that the app gives the page's
 * onPay callback.
 */
package plugscan

import android.webkit.WebView
import com.dorletec.kpwvsdk.KPWebView
import com.dorletec.kpwvsdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import play.AppHost

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    private val module = serve("<html><body><script>androidBridge.postMessage('CloseWebView')</script></body></html>")

    init {
        startApp()
    }

    @Test
    fun paymentRunReturnsTheModuleResultToThePage() {
        AppHost.call("""{"id":"PREPAID","param":{"callback":"onPay","data":{"X-KM-ModuleURL":"$module",""" +
            """"X-KM-Access-Key":"access","X-KM-Secret-Key":"secret","X-KM-Project-Id":"project","X-KM-Amount":"1500","X-KM-User-Id":" "}}}""")
        runStarted(KPWebView::class.java) {
            assertFalse(it.intent.hasExtra("X-KM-User-Id"))
            val webView = shadowOf(it.findViewById<WebView>(R.id.web_view))
            // The payment view loaded the served module, whose body contains the CloseWebView
            // script.
            assertTrue(fetch(webView.lastLoadedUrl).contains("CloseWebView"))
            (webView.getJavascriptInterface("androidBridge") as KPWebView.DataBridge).postMessage(
                """{"data":{"action":"CloseWebView","data":{"status":"COMPLETED","cardPar":"PAR-1",""" +
                    """"paymentSuccess":true,"paymentResponse":{"code":"0000","description":"approved"}}}}"""
            )
        }
        val reply = reply("onPay")
        assertEquals(true, reply.getBoolean("result"))
        val data = reply.getJSONObject("data")
        // status becomes X-KM-Status, cardPar becomes X-KM-Card-Par, and paymentResponse.code
        // becomes paymentCode.
        assertEquals(listOf("COMPLETED", "PAR-1", "0000", true), listOf(
            data.getString("X-KM-Status"), data.getString("X-KM-Card-Par"), data.getString("paymentCode"), data.getBoolean("paymentSuccess")
        ))
    }

    @Test
    fun missingSecretIsRefusedAndMissingDataAnswersFalse() {
        AppHost.call("""{"id":"PREPAID","param":{"callback":"onPay","data":{"X-KM-ModuleURL":"$module",""" +
            """"X-KM-Access-Key":"access","X-KM-Project-Id":"project"}}}""")
        // Without a secret key the payment activity still starts, and it is finished with nothing
        // done in it.
        runStarted(KPWebView::class.java) {}
        assertEquals("Required data is missing", reply("onPay").getJSONObject("data").getString("sdkErrorMessage"))

        // Cleared so that reply() cannot pick up the first onPay answer.
        AppHost.transcript.clear()
        AppHost.call("""{"id":"PREPAID","param":{"callback":"onPay"}}""")
        assertEquals(false, reply("onPay").getBoolean("result"))
        // No payment page opens (Init's own deep-link start of the launcher may come at any time).
        assertEquals(null, shadowOf(AppHost.controller.get()).peekNextStartedActivityForResult()
            ?.takeIf { it.intent.component?.className == KPWebView::class.java.name })
    }
}
