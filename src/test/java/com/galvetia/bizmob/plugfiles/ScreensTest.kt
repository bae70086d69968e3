/*
 * Covers the plugins that hand control to a screen or another app and report back once it closes.
 * Each test sends a call, takes the intent the plugin started, then either builds the target
 * activity from that intent or answers for it, and sends the result back through Page.answer
 * before reading the plugin's message with Page.reply. Files land in download/screens, and native
 * graphics mode makes the JPEGs and the signature bitmap real encoded images whose sizes can be
 * measured.
 */
package com.galvetia.bizmob.plugfiles

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.galvetia.bizmob.burgerking.R
import com.galvetia.bizmob.core.view.image.ImageViewerActivity
import com.galvetia.bizmob.core.view.signature.SignatureActivity
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Camera, signature pad, image viewer and file opener: the other apps' parts are played here. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    private val page = Page()
    private val dir = File(page.app.applicationInfo.dataDir, "download/screens").apply { mkdirs() }

    /**
     * Encodes a solid blue JPEG to a temp file, stamps the EXIF orientation and returns the bytes,
     * so a test can write them wherever the plugin expects them.
     */
    private fun jpeg(width: Int, height: Int, exifOrientation: Int): ByteArray {
        val file = File.createTempFile("shot", ".jpg")
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$exifOrientation"); saveAttributes() }
        return file.readBytes()
    }
    private fun message() = page.reply().getJSONObject("message")
    /**
     * The activity must have finished itself; its result code and intent then go back to the
     * plugin's pending request.
     */
    private fun <T : Activity> finishAndAnswer(activity: T, started: org.robolectric.shadows.ShadowActivity.IntentForResult) {
        assertTrue(activity.isFinishing)
        page.answer(started, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
    }

    @Test
    fun aPhotoIsTakenThenTurnedUpright() {
        shadowOf(page.app).grantPermissions(Manifest.permission.CAMERA)
        // The folder and picture name decide where the photo is kept, here
        // download/screens/shot.jpg.
        page.call("OPEN_CAMERA", JSONObject().put("target_directory", "screens").put("target_directory_type", "download").put("picture_name", "shot.jpg"))
        val started = page.started()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        // The camera app writes its shot to EXTRA_OUTPUT; the test does the same through the
        // content resolver.
        val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        page.app.contentResolver.openOutputStream(output)!!.use { it.write(jpeg(200, 100, ExifInterface.ORIENTATION_ROTATE_90)) }
        // answer defaults to RESULT_OK with no data, as a camera that wrote to EXTRA_OUTPUT would
        // send.
        page.answer(started)
        val photo = message()
        assertEquals(File(dir, "shot.jpg").path, photo.getString("path"))
        // size is the byte length of the saved file.
        assertEquals(File(dir, "shot.jpg").length(), photo.getLong("size"))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeFile(photo.getString("path"), this) }
        // The 200 by 100 shot tagged rotate 90 is kept as 100 by 200, turned upright in its
        // pixels.
        assertEquals(listOf(100, 200), listOf(bounds.outWidth, bounds.outHeight))
    }

    @Test
    fun aCancelledPhotoIsReported() {
        shadowOf(page.app).grantPermissions(Manifest.permission.CAMERA)
        page.call("OPEN_CAMERA", JSONObject())
        page.answer(page.started(), Activity.RESULT_CANCELED)
        assertEquals("ERR002", message().getJSONObject("error").getString("code"))
    }

    private fun openSignaturePad(): Pair<SignatureActivity, org.robolectric.shadows.ShadowActivity.IntentForResult> {
        // Asks for a 100 by 50 pad whose drawing is saved as download/screens/sign.bmp.
        page.call("OPEN_SIGNATURE", JSONObject().put("target_path", "screens/sign.bmp").put("target_path_type", "download").put("width", 100).put("height", 50))
        val started = page.started()
        return Robolectric.buildActivity(SignatureActivity::class.java, started.intent).setup().get() to started
    }

    @Test
    fun aDrawnSignatureIsSavedAsABitmapFile() {
        val (pad, started) = openSignaturePad()
        // The drawing view is found by position: the content's first child, that view's second
        // child, then its first child.
        val canvas = (pad.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).let { (it.getChildAt(1) as ViewGroup).getChildAt(0) }
        val time = SystemClock.uptimeMillis()
        // One stroke from (5, 2.5) to (80, 40), because each y is half its x; every event shares
        // one timestamp.
        listOf(MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 80f, MotionEvent.ACTION_UP to 80f)
            .forEach { (action, x) -> canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, x / 2, 0)) }
        pad.findViewById<View>(R.id.signpad_btn_save).performClick()
        finishAndAnswer(pad, started)
        val signed = message()
        assertTrue(signed.getBoolean("result"))
        // sign_data is the Base64 form of the same bytes written to the file.
        val bmp = Base64.decode(signed.getString("sign_data"), Base64.NO_WRAP)
        assertEquals("BM", String(bmp, 0, 2))
        // 100 pixels a row: 13 bytes of bits, padded to 16.
        assertEquals(62 + 16 * 50, bmp.size)
        assertArrayEquals(bmp, File(dir, "sign.bmp").readBytes())
    }

    @Test
    fun cancellingTheSignaturePadSavesNothing() {
        val (pad, started) = openSignaturePad()
        // The cancel button finishes the pad without saving.
        pad.findViewById<View>(R.id.signpad_btn_cancel).performClick()
        finishAndAnswer(pad, started)
        val signed = message()
        assertFalse(signed.getBoolean("result"))
        assertEquals("ERR002", signed.getJSONObject("error").getString("code"))
        // Nothing is written to the target after a cancel.
        assertFalse(File(dir, "sign.bmp").exists())
    }

    @Test
    fun anImageIsShownWithItsCloseButtonAndClosedByBack() {
        File(dir, "view.jpg").writeBytes(jpeg(64, 32, ExifInterface.ORIENTATION_NORMAL))
        page.call("SHOW_IMAGE_VIEW", JSONObject().put("source_path", "screens/view.jpg").put("source_path_type", "download"))
        val started = page.started()
        val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java, started.intent).setup().get()
        // The close button is an ImageButton, the first child of bottom_view's first group.
        assertTrue(viewer.findViewById<ViewGroup>(R.id.bottom_view).let { (it.getChildAt(0) as ViewGroup).getChildAt(0) } is ImageButton)
        // Closing with back still reports result true and the file's path.
        viewer.onBackPressed()
        finishAndAnswer(viewer, started)
        val shown = message()
        assertTrue(shown.getBoolean("result"))
        assertEquals(File(dir, "view.jpg").path, shown.getString("file_path"))
    }

    @Test
    fun aMissingImageIsNotShown() {
        page.call("SHOW_IMAGE_VIEW", JSONObject().put("source_path", "screens/none.jpg").put("source_path_type", "download"))
        // A missing source image is reported as code FILE001.
        assertEquals("FILE001", message().getJSONObject("error").getString("code"))
    }

    @Test
    fun aDocumentOpensInAViewerApp() {
        File(dir, "report.pdf").writeText("%PDF-1.4 report")
        page.call("OPEN_FILE", JSONObject().put("target_path", "screens/report.pdf").put("target_path_type", "download"))
        val started = page.started()
        assertEquals(Intent.ACTION_VIEW, started.intent.action)
        // The .pdf extension gives the intent the mime type application/pdf.
        assertEquals("application/pdf", started.intent.type)
        // The data is a content uri that the viewer app can read; through the resolver it yields
        // the file's text.
        assertEquals("%PDF-1.4 report", page.app.contentResolver.openInputStream(started.intent.data!!)!!.use { it.reader().readText() })
        page.answer(started)
        val opened = message()
        assertTrue(opened.getBoolean("result"))
        assertEquals(File(dir, "report.pdf").path, opened.getString("file_path"))
    }

    @Test
    fun theLocalFileProviderOpensAFileByItsPath() {
        File(dir, "notes.txt").writeText("notes")
        // The app's own provider is named by the package name plus .provider, and the uri's path
        // starts with the type root and is followed by the relative path.
        val uri = Uri.parse("content://${page.app.packageName}.provider/download/screens/notes.txt")
        assertEquals("notes", page.app.contentResolver.openInputStream(uri)!!.use { it.reader().readText() })
    }

    @Test
    fun aMissingDocumentIsReported() {
        page.call("OPEN_FILE", JSONObject().put("target_path", "screens/none.pdf").put("target_path_type", "download"))
        // A missing document is reported as code FILE001.
        assertEquals("FILE001", message().getJSONObject("error").getString("code"))
    }
}
