/*
 * Computes a SHA-256 hex digest for every file under the content root, keyed by its path relative
 * to that root. It then either compares that map with the rows of contents_integrity or replaces
 * the rows with it in one transaction. The table is created on first use, and every call ends in
 * exactly one callback, with result false on any exception.
 */
package com.galvetia.bizmob.plugin.base

import android.content.ContentValues
import app.log.AppLog
import app.resource2.ImageLoader
import app.sqlite.SqliteInterface
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.*
import json.JsonObject2
import java.io.File
import java.security.MessageDigest

/**
 * CHECK_CONTENTS_INTEGRITY: the content files against the SHA-256 digests kept in the
 * "contentsList" database. Type "new" or "update" (content just installed) records the digests;
 * "check" compares the files with them and answers {result: false} when any file was changed,
 * added or removed.
 */
class ContentsIntegrityPlugin : BMCPlugin() {
    private val TAG = "ContentsIntegrityPlugin"

    override fun handleCall(request: JsonObject2?) {
        val result = JsonObject2()
        try {
            val param = request!!.getJsonObject("param")
            // A missing type means check; any other value, not only new or update, rewrites the
            // records.
            val type = if (param.has("type")) param.getString("type") else "check"
            val digests = digests(File(ImageLoader.ROOT_PATH + ImageLoader.CONTENT_ROOT))
            val sqlite = SqliteInterface.getInstance()
            sqlite.openDatabase("contentsList")
            val db = sqlite.getDatabase()!!
            // On a fresh table, a check compares an empty map with the files, so it answers false
            // unless there are no files.
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_NAME (path TEXT PRIMARY KEY, digest TEXT NOT NULL)")
            if (type == "check") {
                val stored = HashMap<String, String>()
                db.rawQuery("SELECT path, digest FROM $TABLE_NAME", null).use { c ->
                    while (c.moveToNext()) stored[c.getString(0)] = c.getString(1)
                }
                // Map equality needs the same paths and the same digest for each path, so one
                // changed, added or removed file makes the result false.
                result.putBoolean("result", stored == digests)
            } else {
                // The delete and the inserts succeed or roll back together, so a failure keeps the
                // previous records.
                db.beginTransaction()
                try {
                    db.delete(TABLE_NAME, null, null)
                    for ((path, digest) in digests) {
                        db.insert(TABLE_NAME, null, ContentValues().apply { put("path", path); put("digest", digest) })
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                result.putBoolean("result", true)
            }
        } catch (e: Exception) {
            AppLog.error(TAG, "integrity check failed: $e")
            result.putBoolean("result", false)
        }
        sendCallback(result)
    }

    private fun digests(root: File): Map<String, String> {
        val out = HashMap<String, String>()
        // Notice images are downloaded into the content after it is recorded: not content.
        root.walkTopDown().filter { it.isFile && !it.path.contains("/bizMOB/notice/download/") }.forEach { file ->
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    md.update(buffer, 0, n)
                }
            }
            // The 32 digest bytes become 64 lowercase hex characters.
            out[file.relativeTo(root).path] = md.digest().joinToString("") { "%02x".format(it) }
        }
        return out
    }

    companion object {
        private const val TABLE_NAME = "contents_integrity"

        @JvmStatic
        fun getTableName(): String = TABLE_NAME
    }
}
