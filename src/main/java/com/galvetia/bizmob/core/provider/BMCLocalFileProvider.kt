/*
 * Serves files under a configurable local base directory as read-only descriptors through a
 * ContentProvider; every other provider operation throws UnsupportedOperationException. The
 * companion holds the authority and uriPrefix as process-wide mutable values. openFile resolves
 * the URI path against uriPrefix, canonicalizes it, and refuses any result that lands outside the
 * canonical prefix directory.
 */
package com.galvetia.bizmob.core.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class BMCLocalFileProvider : ContentProvider() {
    companion object {
        fun getLocalFileAuthority(): String {
            return localFileAuthority
        }

        fun getUriPrefix(): String {
            return uriPrefix
        }

        fun setLocalFileAuthority(providerName: String) {
            storeLocalFileAuthority(providerName)
        }

        fun setUriPrefix(providerPath: String) {
            storeUriPrefix(providerPath)
        }

        /**
         * Plain assignment with no validation. A changed uriPrefix affects all later resolvePath
         * and openFile calls.
         */
        fun storeLocalFileAuthority(s: String) {
            localFileAuthority = s
        }

        fun storeUriPrefix(s: String) {
            uriPrefix = s
        }

        /** 상대 경로이면 uriPrefix 를 앞에 붙여 반환 */
        fun resolvePath(path: String?): String? {
            // Uri.isAbsolute is true only when the string has a scheme. So a plain path such as
            // "a/b.txt" becomes "/data/data/com.galvetia.bizmob.core/a/b.txt" with the default
            // prefix.
            return when (Uri.parse(path).isAbsolute) {
                true -> path
                false -> uriPrefix + path
            }
        }

        private var localFileAuthority = "provider.load.localfile.bizmob"
        private var uriPrefix = "/data/data/com.galvetia.bizmob.core/"
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException("Not supported by this provider")
    }

    override fun getType(uri: Uri): String? {
        throw UnsupportedOperationException("Not supported by this provider")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("Not supported by this provider")
    }

    override fun onCreate(): Boolean {
        return true
    }

    /**
     * The mode argument is never consulted; the descriptor is always opened read-only. An
     * IOException from canonicalPath becomes FileNotFoundException. A path outside the base fails
     * require with IllegalArgumentException, which this catch does not handle.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val target = resolvePath(uri.path).let { path -> File(path!!)
                    .also { try { require(isWithinBase(it.canonicalPath, File(uriPrefix).canonicalPath)) } catch (e: IOException) {
                        e.printStackTrace()
                        throw FileNotFoundException(uri.toString())
                    }
        }}
        return ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY)

    }

    private fun isWithinBase(candidate: String, base: String): Boolean {
        // Appending the separator keeps sibling names out. With base "/data/x", the candidate
        // "/data/x2/f" fails because the prefix tested is "/data/x/". The base itself also passes
        // through the equality check.
        val prefix = if (base.endsWith(File.separator)) base else base + File.separator
        return candidate == base || candidate.startsWith(prefix)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        throw UnsupportedOperationException("Not supported by this provider")
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException("Not supported by this provider")
    }
}
