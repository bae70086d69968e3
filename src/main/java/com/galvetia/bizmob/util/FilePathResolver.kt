/*
 * File Uris pass through as they are. Any other Uri is copied into the cache under the provider's
 * display name, or under the Uri's last segment when no name comes back. The method returns null
 * when neither name exists or no stream opens.
 */
package com.galvetia.bizmob.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/**
 * Turns a picked document's Uri into a file path the app can read: a file Uri gives its own path,
 * a content Uri is copied into the cache folder under its display name.
 */
object FilePathResolver {
    @JvmStatic
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        var name: String? = null
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) name = it.getString(0)
        }
        // File(...).name keeps only the last component, so "a/b.pdf" becomes cache/b.pdf and
        // overwrites any file of that name.
        val file = File(context.cacheDir, File(name ?: uri.lastPathSegment ?: return null).name)
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { i -> file.outputStream().use { i.copyTo(it) } }
        return file.absolutePath
    }
}
