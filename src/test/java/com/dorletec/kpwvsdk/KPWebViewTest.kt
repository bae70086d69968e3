/*
 * Opens the payment activity with request extras and checks its two outcomes. A complete request
 * loads the module page with signed headers, and the page's close message through the bridge
 * becomes an OK result carrying the payment fields before the activity finishes. A request missing
 * a key is cancelled with an error message, and no page is loaded.
 */
package com.dorletec.kpwvsdk

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class KPWebViewTest {
    private val pageUrl = "http://localhost/payment-module.html"

    /**
     * Each pair becomes a string extra on the launching intent, and setup takes the activity
     * through create, start and resume.
     */
    private fun open(vararg extras: Pair<String, String>): KPWebView {
        val intent = Intent(RuntimeEnvironment.getApplication(), KPWebView::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(KPWebView::class.java, intent).setup().get()
    }

    @Test
    fun paymentPageIsSignedAndItsCloseMessageIsTheResult() {
        val activity = open(
            "X-KM-ModuleURL" to pageUrl, "X-KM-Access-Key" to "access", "X-KM-Secret-Key" to "secret",
            "X-KM-Project-Id" to "project", "X-KM-Amount" to "1500"
        )
        val webView = activity.findViewById<WebView>(R.id.web_view)
        val page = shadowOf(webView)
        assertEquals(pageUrl, page.lastLoadedUrl)
        val headers = page.lastAdditionalHttpHeaders
        val time = headers["X-KM-Tran-Time"]!!
        val correlationId = headers["X-KM-Correlation-Id"]!!
        // The time is 14 digits, and the correlation id is that time, a hyphen and seven uppercase
        // hex digits.
        assertTrue(time.matches(Regex("\\d{14}")) && correlationId.matches(Regex("$time-[0-9A-F]{7}")))
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("secret".toByteArray(), "HmacSHA256")) }
        // The token is HMAC-SHA256 with the secret key over project, time and correlation id
        // joined by hyphens, Base64-encoded and prefixed with KMV1 and the time.
        val signature = Base64.getEncoder().encodeToString(mac.doFinal("project-$time-$correlationId".toByteArray()))
        assertEquals("KMV1:$time:$signature", headers["X-KM-Tran-Token"])
        // The secret key itself is absent from the headers, and the SDK version header is 1.1.0.
        assertEquals(listOf("access", "project", "1500", "1.1.0", null), listOf(
            headers["X-KM-Access-Key"], headers["X-KM-Project-Id"], headers["X-KM-Amount"],
            headers["X-KM-SDK-Version"], headers["X-KM-Secret-Key"]
        ))

        (page.getJavascriptInterface("androidBridge") as KPWebView.DataBridge).postMessage(
            """{"data":{"action":"CloseWebView","data":{"status":"COMPLETED","cardPar":"PAR-1",""" +
                """"paymentSuccess":true,"paymentResponse":{"code":"0000","description":"approved"}}}}"""
        )
        // The close message's status, cardPar and paymentResponse.code come back as X-KM-Status,
        // X-KM-Card-Par and paymentCode.
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val data = result.resultIntent
        assertEquals("COMPLETED", data.getStringExtra("X-KM-Status"))
        assertEquals("PAR-1", data.getStringExtra("X-KM-Card-Par"))
        assertEquals("0000", data.getStringExtra("paymentCode"))
        assertTrue(data.getBooleanExtra("paymentSuccess", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun requestMissingARequiredKeyIsRefused() {
        // Without the secret key and the amount, the request is refused.
        val activity = open("X-KM-ModuleURL" to pageUrl, "X-KM-Access-Key" to "access", "X-KM-Project-Id" to "project")
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_CANCELED, result.resultCode)
        assertEquals("Required data is missing", result.resultIntent.getStringExtra("sdkErrorMessage"))
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }
}
