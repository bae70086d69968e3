/*
 * Tests the code-reader plugins. The ML Kit reader runs BarcodeScanningActivity through
 * runStarted, with a camera picture chosen by point(). The ZXing reader's CaptureActivity is never
 * run: its queued start is answered directly with a result intent. Each test starts the app, sends
 * one bridge call and checks the data or error code in the page's reply.
 */
package plugscan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.galvetia.bizmob.burgerking.R
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.view.barcode.mlkit.BarcodeScanningActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import play.AppHost
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    init {
        startApp()
    }

    /** The picture the stand-in camera sees. */
    private fun point(camera: String, format: BarcodeFormat) {
        // The reader is given camera permission before it is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Encodes the text as a 240 by 240 bit matrix of the given format.
        val matrix = MultiFormatWriter().encode(camera, format, 240, 240)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        // Set bits are drawn black (0) and clear bits white (0xFFFFFF).
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val file = File.createTempFile("camera", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        // The property is JVM-wide, so a later test that does not call point still has the last
        // picture.
        System.setProperty("camera.picture", file.path)
    }

    @Test
    fun qrCodePictureGivesItsTextToThePage() {
        point("ORDER-42", BarcodeFormat.QR_CODE)
        AppHost.call("""{"id":"OPEN_MLKIT_CODE_READER","param":{"callback":"onScan","code_type":"qr","title":"Scan the code"}}""")
        runStarted(BarcodeScanningActivity::class.java) {
            // The call's title is shown as the reader's title.
            assertEquals("Scan the code", it.findViewById<TextView>(R.id.tv_barcode_title).text.toString())
        }
        val reply = reply("onScan")
        assertEquals(true, reply.getBoolean("result"))
        assertEquals("ORDER-42", reply.getString("data"))
    }

    @Test
    fun barcodeScanPassesOverAQrCodeAndClosingIsErr0001() {
        point("ORDER-42", BarcodeFormat.QR_CODE)
        AppHost.call("""{"id":"OPEN_MLKIT_CODE_READER","param":{"callback":"onScan","code_type":"barcode"}}""")
        runStarted(BarcodeScanningActivity::class.java) {
            // With code_type barcode the QR picture is passed over, so the reader stays open.
            assertFalse(it.isFinishing)
            // Closing the reader by hand gives ERR0001.
            it.findViewById<View>(R.id.ib_close).performClick()
        }
        val reply = reply("onScan")
        assertEquals(false, reply.getBoolean("result"))
        assertEquals("ERR0001", reply.getJSONObject("error").getString("code"))
    }

    @Test
    fun deniedCameraIsErr0002() {
        AppHost.call("""{"id":"OPEN_MLKIT_CODE_READER","param":{"callback":"onScan","code_type":"qr"}}""")
        val page = BMCInit.fragmentList.last()
        // Answers the page's permission request directly, with -1
        // (PackageManager.PERMISSION_DENIED) for the camera.
        page.onRequestPermissionsResult(141, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertEquals("ERR0002", reply("onScan").getJSONObject("error").getString("code"))
    }

    @Test
    fun zxingScanResultReachesThePage() {
        AppHost.call("""{"id":"OPEN_CODE_READER","param":{"callback":"onCode","type":"land"}}""")
        val host = shadowOf(AppHost.controller.get())
        // No wait here: the start must already be queued when the call returns.
        val started = host.nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, started.component!!.className)
        // type "land" is passed on as the orientation extra "2".
        assertEquals("2", started.getStringExtra("orientation"))
        // The SCAN_RESULT extra comes back to the page as result_value.
        host.receiveResult(started, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "ABC-123"))
        val reply = reply("onCode")
        assertEquals(true, reply.getBoolean("result"))
        assertEquals("ABC-123", reply.getString("result_value"))
    }

    @Test
    fun cancelledZxingScanIsErr002() {
        AppHost.call("""{"id":"OPEN_CODE_READER","param":{"callback":"onCode"}}""")
        val host = shadowOf(AppHost.controller.get())
        // A cancelled result without an intent gives ERR002.
        host.receiveResult(host.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        val reply = reply("onCode")
        assertEquals(false, reply.getBoolean("result"))
        assertEquals("ERR002", reply.getJSONObject("error").getString("code"))
    }
}
