/*
 * Runs the file plugin calls through the page bridge and checks both the JSON replies and the
 * files left under the app's download/docs folder. Each call goes out through Page.call and must
 * be read back with Page.reply before the next call, because each call moves the point from which
 * replies are scanned. A path is given relative to a root picked by its *_path_type key, so
 * download with docs/x resolves to a file in dir. JUnit builds a new instance for each test, so
 * every test launches the app anew.
 */
package com.galvetia.bizmob.plugfiles

import android.content.ContentUris
import android.provider.MediaStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val page = Page()
    /**
     * The folder is created at construction, so targets such as docs/b.txt already have a parent
     * folder.
     */
    private val dir = File(page.app.applicationInfo.dataDir, "download/docs").apply { mkdirs() }
    private fun file(name: String, text: String) = File(dir, name).apply { writeText(text) }
    /**
     * path("") names the docs folder itself, which the move and zip tests use to act on the whole
     * directory.
     */
    private fun path(name: String) = JSONObject().put("source_path", "docs/$name").put("source_path_type", "download")

    @Test
    fun copyMoveListAndRemoveFiles() {
        file("a.txt", "alpha")
        page.call("COPY_FILE", path("a.txt").put("target_path", "docs/b.txt").put("target_path_type", "download"))
        assertTrue(page.reply().getJSONObject("message").getBoolean("result"))
        page.call("MOVE_FILE", path("b.txt").put("target_path", "docs/c.txt").put("target_path_type", "download"))
        // MOVE_FILE replies with the absolute path of the new file, here
        // dataDir/download/docs/c.txt.
        assertEquals(File(dir, "c.txt").path, page.reply().getJSONObject("message").getString("file_path"))
        assertEquals("alpha", File(dir, "c.txt").readText())

        page.call("GET_DIRECTORY", JSONObject().put("source_directory", "docs").put("source_directory_type", "download"))
        val listed = page.reply().getJSONObject("message").getJSONArray("directory_info")
        // Only the names are compared, and as a set, so the order of the listing does not matter;
        // b.txt is absent because it became c.txt.
        assertEquals(setOf("a.txt", "c.txt"), (0 until listed.length()).map { File(listed.getJSONObject(it).getString("file_path")).name }.toSet())

        page.call("REMOVE_FILES", JSONObject().put("list", JSONArray().put(path("a.txt")).put(path("c.txt"))))
        // The reply's list has one entry for each path that was asked for.
        assertEquals(2, page.reply().getJSONObject("message").getJSONArray("list").length())
        page.call("EXISTS_FILE", path("a.txt"))
        // Asking about a removed file gives result false, not an error.
        assertFalse(page.reply().getJSONObject("message").getBoolean("result"))
        assertFalse(File(dir, "c.txt").exists())
    }

    @Test
    fun aMoveWhoseCopyFailsKeepsTheSourceAndADirectoryMoves() {
        // A plain file named blocked sits where the target's parent folder would have to be, so
        // the copy half of the move cannot succeed.
        file("a.txt", "alpha"); file("blocked", "a file where the folder would be")
        page.call("MOVE_FILE", path("a.txt").put("target_path", "docs/blocked/a.txt").put("target_path_type", "download"))
        assertFalse(page.reply().getJSONObject("message").getBoolean("result"))
        // The source still holds its text, so a failed move leaves it in place.
        assertEquals("alpha", File(dir, "a.txt").readText())
        // Moving path("") carries the whole docs folder, with a.txt and blocked, to
        // download/moved.
        page.call("MOVE_FILE", path("").put("target_path", "moved").put("target_path_type", "download"))
        assertTrue(page.reply().getJSONObject("message").getBoolean("result"))
        assertEquals("alpha", File(dir.parentFile, "moved/a.txt").readText())
        // The old folder is gone, so the directory was moved rather than copied.
        assertFalse(dir.exists())
    }

    @Test
    fun removingAPhotoAlsoRemovesItsMediaStoreEntry() {
        // PickersTest.Media becomes the media store; its query always lists ids 1 to 3, and its
        // delete records each uri it is given.
        Robolectric.setupContentProvider(PickersTest.Media::class.java, MediaStore.AUTHORITY)
        file("photo.jpg", "jpeg")
        page.call("REMOVE_FILES", JSONObject().put("list", JSONArray().put(path("photo.jpg"))))
        assertTrue(page.reply().getJSONObject("message").getBoolean("result"))
        // Id 1 is the first row that the registered store's query returns.
        assertEquals(listOf(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)), PickersTest.Media.deleted)
    }

    @Test
    fun aCopyWithoutItsSourceIsAParameterError() {
        // source_path and source_path_type are both left out.
        page.call("COPY_FILE", JSONObject().put("target_path", "docs/b.txt").put("target_path_type", "download"))
        val message = page.reply().getJSONObject("message")
        assertFalse(message.getBoolean("result"))
        // A missing parameter comes back as code ERR001 inside the message's error object.
        assertEquals("ERR001", message.getJSONObject("error").getString("code"))
    }

    @Test
    fun zipTwoFilesIntoANewFolderAndExtractThemElsewhere() {
        file("a.txt", "alpha"); file("b.txt", "beta")
        // The whole docs folder goes into zips/new/docs.zip, whose parent folders do not exist
        // yet.
        page.call("MAKE_ZIPFILE", path("").put("target_path", "zips/new/docs.zip").put("target_path_type", "download"))
        val zipped = page.reply().getJSONObject("message")
        // The message doubles as the assertion text, so a failed zip shows the plugin's error.
        assertTrue(zipped.toString(), zipped.getBoolean("result"))
        page.call("EXTRACT_ZIPFILE", JSONObject().put("source_path", "zips/new/docs.zip").put("source_path_type", "download")
            .put("target_directory", "unzipped").put("target_directory_type", "download"))
        assertTrue(page.reply().getJSONObject("message").getBoolean("result"))
        val out = File(page.app.applicationInfo.dataDir, "download/unzipped")
        // walk descends into any folders the archive recreated, and sorting by name pairs a.txt
        // and b.txt with alpha and beta.
        assertEquals(listOf("alpha", "beta"), out.walk().filter { it.isFile }.sortedBy { it.name }.map { it.readText() }.toList())
    }

    @Test
    fun extractingAMissingZipFails() {
        page.call("EXTRACT_ZIPFILE", JSONObject().put("source_path", "none.zip").put("source_path_type", "download")
            .put("target_directory", "unzipped").put("target_directory_type", "download"))
        val message = page.reply().getJSONObject("message")
        assertFalse(message.getBoolean("result"))
        // A zip that does not exist is reported as code PLG001.
        assertEquals("PLG001", message.getJSONObject("error").getString("code"))
    }
}
