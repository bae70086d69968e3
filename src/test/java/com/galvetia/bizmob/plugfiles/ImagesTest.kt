/*
 * Checks the image plugin calls against real pixels, because native graphics mode makes
 * Robolectric truly encode and decode bitmaps. Each test writes solid red pictures into
 * download/pics, some stamped with an EXIF orientation tag, then makes a call through Page and
 * measures the output by decoding only its bounds. Together the cases pin down how each call
 * treats EXIF: image info reports the turned size, resizing keeps the stored shape, and rotation
 * writes turned pixels.
 */
package com.galvetia.bizmob.plugfiles

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import play.AppHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagesTest {
    private val page = Page()
    private val dir = File(page.app.applicationInfo.dataDir, "download/pics").apply { mkdirs() }

    /**
     * Encodes a width by height red bitmap at quality 90; when exifOrientation is given, it is
     * written only as a tag afterwards, so the stored pixels keep their unturned shape.
     */
    private fun image(name: String, width: Int, height: Int, format: Bitmap.CompressFormat, exifOrientation: Int? = null): File {
        val file = File(dir, name)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(format, 90, it) }
        // ExifInterface rewrites the finished file in place, which is why this comes after the
        // output stream is closed.
        exifOrientation?.let { ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$it"); saveAttributes() } }
        return file
    }
    private fun source(name: String) = JSONObject().put("source_path", "pics/$name").put("source_path_type", "download")
    /**
     * With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates no
     * pixels, so the returned Options hold the stored size.
     */
    private fun bounds(path: String) = BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeFile(path, this) }

    @Test
    fun imageInfoReadsSizesAndTurnsThemByExif() {
        // Stored 2000 by 1000 but tagged rotate 90, so it is shown 1000 wide and 2000 high.
        image("wide.jpg", 2000, 1000, Bitmap.CompressFormat.JPEG, ExifInterface.ORIENTATION_ROTATE_90)
        image("small.png", 300, 200, Bitmap.CompressFormat.PNG)
        page.call("GET_IMAGE_INFO", JSONObject().put("file_path", JSONArray().put(source("wide.jpg")).put(source("small.png"))))
        val list = page.reply().getJSONObject("message").getJSONArray("list")
        // Details come back in request order, one per source.
        val wide = list.getJSONObject(0).getJSONObject("detail")
        // Width and height are swapped for the tagged picture, while the untagged PNG keeps its
        // 300 by 200.
        assertEquals(listOf(1000, 2000), listOf(wide.getInt("width"), wide.getInt("height")))
        val small = list.getJSONObject(1).getJSONObject("detail")
        assertEquals(listOf(300, 200), listOf(small.getInt("width"), small.getInt("height")))
    }

    @Test
    fun resizeTwoImagesTo500Wide() {
        image("a.jpg", 2000, 1000, Bitmap.CompressFormat.JPEG)
        image("b.jpg", 1000, 2000, Bitmap.CompressFormat.JPEG)
        // With copy_flag set, the resized copies go under download/small and the sources stay as
        // they were, as the last check below shows.
        page.call("RESIZE_IMAGE", JSONObject().put("image_paths", JSONArray().put(source("a.jpg")).put(source("b.jpg")))
            .put("copy_flag", true).put("width", 500).put("compress_rate", 80).put("target_path", "small").put("target_path_type", "download"))
        val list = page.reply().getJSONObject("message").getJSONArray("list")
        val a = bounds(list.getJSONObject(0).getString("target_path"))
        // 2000 by 1000 scaled by a quarter gives 500 by 250.
        assertEquals(listOf(500, 250), listOf(a.outWidth, a.outHeight))
        val b = bounds(list.getJSONObject(1).getString("target_path"))
        // For the portrait picture the 500 bounds its longer side, giving 250 by 500 rather than
        // 500 by 1000.
        assertEquals(listOf(250, 500), listOf(b.outWidth, b.outHeight))
        assertEquals(2000, bounds(File(dir, "a.jpg").path).outWidth)

        // Sampled down on reading and without a compression rate: the asked size at full quality;
        // a picture turned by EXIF keeps its stored (portrait) shape.
        image("r.jpg", 1000, 2000, Bitmap.CompressFormat.JPEG, ExifInterface.ORIENTATION_ROTATE_90)
        // sampleSize 2 has a.jpg read at 1000 by 500 before it is scaled, and no compress_rate is
        // sent.
        page.call("RESIZE_IMAGE", JSONObject().put("image_paths", JSONArray().put(source("a.jpg")).put(source("r.jpg")))
            .put("copy_flag", true).put("width", 500).put("sampleSize", 2).put("target_path", "sampled").put("target_path_type", "download"))
        val sampled = page.reply().getJSONObject("message").getJSONArray("list")
        val a2 = sampled.getJSONObject(0).getString("target_path")
        // The output still reaches 500 by 250, so sampling changes how the file is read, not the
        // final size.
        assertEquals(listOf(500, 250), bounds(a2).let { listOf(it.outWidth, it.outHeight) })
        // The centre of the 500 by 250 result is (250, 125); a red channel above 250 means the
        // pure red came through almost unchanged.
        assertTrue(Color.red(BitmapFactory.decodeFile(a2).getPixel(250, 125)) > 250)
        val r = bounds(sampled.getJSONObject(1).getString("target_path"))
        // 1000 by 2000 is read at 500 by 1000 and then scaled to 250 by 500.
        assertEquals(listOf(250, 500), listOf(r.outWidth, r.outHeight))
    }

    @Test
    fun rotateTurnsThePixelsByExif() {
        image("turned.jpg", 200, 100, Bitmap.CompressFormat.JPEG, ExifInterface.ORIENTATION_ROTATE_90)
        // The orientation goes as a string holding a number; the next test shows what happens when
        // it does not parse.
        page.call("ROTATE_IMAGE", source("turned.jpg").put("target_path", "pics/upright.jpg").put("target_path_type", "download").put("orientation", "1"))
        val message = page.reply().getJSONObject("message")
        assertTrue(message.getBoolean("result"))
        val upright = bounds(message.getString("path"))
        // The 200 by 100 source tagged rotate 90 is written as 100 by 200, so the turn is in the
        // pixels themselves.
        assertEquals(listOf(100, 200), listOf(upright.outWidth, upright.outHeight))
    }

    @Test
    fun rotateReportsAnUnreadableOrientationAsAnErrorAndANonImageAsAFailure() {
        image("turned.jpg", 200, 100, Bitmap.CompressFormat.JPEG)
        // An orientation that is not a number reaches the page on the exception callback, not as
        // result false.
        page.call("ROTATE_IMAGE", source("turned.jpg").put("target_path", "pics/upright.jpg").put("target_path_type", "download").put("orientation", "left"))
        val reply = page.reply()
        assertEquals("exception", reply.getString("callback"))
        // For exception replies Page.reply parses the text after error:, and that object carries
        // error_message.
        assertTrue(reply.getJSONObject("message").has("error_message"))
        // The failed call leaves no file at the target.
        assertFalse(File(dir, "upright.jpg").exists())

        File(dir, "notes.jpg").writeText("not a picture")
        // The file does not decode as an image, and progress true puts up the activity's progress
        // dialog during the call.
        page.call("ROTATE_IMAGE", source("notes.jpg").put("target_path", "pics/upright.jpg").put("target_path_type", "download").put("progress", true))
        assertFalse(page.reply().getJSONObject("message").getBoolean("result"))
        val progress = (page.activity as BMCFragmentActivity).getProgressDialog()
        // The dialog must be dismissed after the failure, before the 2000 limit given to runUntil
        // runs out.
        assertTrue(AppHost.runUntil(2000) { !progress.isShowing })
    }
}
