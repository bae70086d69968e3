/*
 * Checks the plugins that let the user pick documents or photos, with the test playing each
 * outside app by answering the activity the plugin started. Every pick must come back as a local
 * file the page can read, and the tests compare that file's text with what was offered. Offered
 * content is served by the app's FileProvider over a shared folder in filesDir, or by Media, a
 * content provider registered under the media store authority. A browser or gallery closed without
 * a pick comes back as a failure with code ERR002.
 */
package com.galvetia.bizmob.plugfiles

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import androidx.core.content.FileProvider
import com.galvetia.bizmob.view.image.CustomGalleryActivity
import com.galvetia.bizmob.view.image.PhotoPickerProxyActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Document browser, system photo picker and in-app gallery; the other apps' parts are played here. */
@RunWith(RobolectricTestRunner::class)
class PickersTest {
    private val page = Page()
    private val shared = File(page.app.filesDir, "shared").apply { mkdirs() }
    /**
     * Writes the text to shared/name and returns a content uri from the app's FileProvider, the
     * way another app would hand content over.
     */
    private fun shared(name: String, text: String): Uri =
        FileProvider.getUriForFile(page.app, "com.galvetia.bizmob.burgerking.fileprovider", File(shared, name).apply { writeText(text) })
    private fun message() = page.reply().getJSONObject("message")

    @Test
    fun aPickedDocumentIsCopiedForThePage() {
        page.call("OPEN_FILE_BROWSER", JSONObject().put("types", JSONArray().put("pdf").put("image")))
        val started = page.started()
        // The started intent carries the actual browse intent in EXTRA_INTENT, and that inner
        // intent holds the mime types.
        val browse = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf("application/pdf", "image/*"), browse.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        page.answer(started, Activity.RESULT_OK, Intent().setData(shared("terms.pdf", "%PDF terms")))
        val picked = message()
        assertEquals("terms.pdf", picked.getString("filename"))
        // The reply's uri is a local path to a copy of the picked content.
        assertEquals("%PDF terms", File(picked.getString("uri")).readText())
        // A picked document that can no longer be read is an error, not silence.
        page.call("OPEN_FILE_BROWSER", JSONObject())
        // gone.pdf is never written, so opening this uri fails.
        val gone = FileProvider.getUriForFile(page.app, "com.galvetia.bizmob.burgerking.fileprovider", File(shared, "gone.pdf"))
        page.answer(page.started(), Activity.RESULT_OK, Intent().setData(gone))
        // A pick that cannot be read is reported as code PLG001.
        assertEquals("PLG001", message().getJSONObject("error").getString("code"))
    }

    @Test
    fun aClosedDocumentBrowserIsACancel() {
        page.call("OPEN_FILE_BROWSER", JSONObject())
        page.answer(page.started(), Activity.RESULT_CANCELED)
        assertEquals("ERR002", message().getJSONObject("error").getString("code"))
    }

    @Test
    fun twoPhotosFromTheSystemPickerAreCopiedToTheCache() {
        page.call("OPEN_MEDIA_PICKER", JSONObject().put("type_list", JSONArray().put("image")).put("max_count", 3))
        val started = page.started()
        // The plugin starts PhotoPickerProxyActivity; building it from the same intent lets the
        // test see what the proxy starts in turn.
        val proxy = Robolectric.buildActivity(PhotoPickerProxyActivity::class.java, started.intent).setup().get()
        val picker = shadowOf(proxy).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.action)
        assertEquals("image/*", picker.intent.type)
        // Several picks arrive as ClipData, and data also holds the first one.
        val clip = ClipData.newRawUri("", shared("one.jpg", "first")).apply { addItem(ClipData.Item(shared("two.jpg", "second"))) }
        shadowOf(proxy).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(clip.getItemAt(0).uri).apply { clipData = clip })
        // The proxy's own result is passed on to the plugin, the way Android returns it once the
        // proxy finishes.
        page.answer(started, shadowOf(proxy).resultCode, shadowOf(proxy).resultIntent)
        val images = message().getJSONArray("images")
        // The copies come back in pick order.
        assertEquals(listOf("first", "second"), (0 until images.length()).map { File(images.getJSONObject(it).getString("uri")).readText() })
    }

    @Test
    fun anUnknownMediaTypeAsksForImages() {
        page.call("OPEN_MEDIA_PICKER", JSONObject().put("type_list", JSONArray().put("audio")))
        assertEquals("image/*", page.started().intent.getStringExtra("mimeType"))
    }

    /** The device's media store, holding three photos. */
    class Media : ContentProvider() {
        private val names = listOf("a.jpg", "b.jpg", "c.jpg")
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)).apply { names.forEachIndexed { i, n -> addRow(arrayOf(i + 1L, n)) } }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val file = File.createTempFile("media", ".jpg").apply { writeText("photo ${uri.lastPathSegment}") }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun getType(uri: Uri) = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 1.also { deleted.add(uri) }
        /**
         * The list lives in the companion object, so FilesTest can read what was deleted.
         */
        companion object { val deleted = ArrayList<Uri>() }
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun theGalleryReturnsAtMostMaxCountPhotos() {
        // With Media registered, the gallery lists its three photos.
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        shadowOf(page.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        page.call("OPEN_CUSTOM_GALLERY", JSONObject().put("type_list", JSONArray().put("image")).put("max_count", 2))
        val started = page.started()
        val gallery = Robolectric.buildActivity(CustomGalleryActivity::class.java, started.intent).setup().get()
        // The gallery's views are found by position: a LinearLayout whose first child is the done
        // button and whose second is the list.
        val screen = gallery.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        val list = screen.getChildAt(1) as ListView
        (0..2).forEach { list.performItemClick(null, it, it.toLong()) }
        (screen.getChildAt(0) as Button).performClick()
        // The gallery's own result is passed on to the plugin, the same way as the proxy's in the
        // photo picker test.
        page.answer(started, shadowOf(gallery).resultCode, shadowOf(gallery).resultIntent)
        val images = message().getJSONArray("images")
        // All three rows were clicked, but with max_count 2 only ids 1 and 2 come back, read as
        // photo 1 and photo 2.
        assertEquals(listOf("photo 1", "photo 2"), (0 until images.length()).map { File(images.getJSONObject(it).getString("uri")).readText() })
    }

    @Test
    fun aGalleryClosedWithoutAnAnswerIsACancel() {
        shadowOf(page.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        page.call("OPEN_CUSTOM_GALLERY", JSONObject())
        // The gallery's permissions are granted first so that the plugin starts it; closing it
        // with RESULT_CANCELED must still produce a reply.
        page.answer(page.started(), Activity.RESULT_CANCELED)
        val cancelled = message()
        assertFalse(cancelled.getBoolean("result"))
        assertEquals("ERR002", cancelled.getJSONObject("error").getString("code"))
    }
}
