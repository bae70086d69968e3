/*
 * Packs a file or directory tree into a zip and extracts a zip into a directory on disk. zipFile
 * opens the output stream and lets addToZip walk the source, naming each entry by its path
 * relative to the source. unzipFile goes through the archive's entries and skips names whose last
 * segment starts with a dot, as well as any entry whose canonical path lands outside the target.
 * It writes the remaining entries through copyStream, which closes both streams it is given.
 * ensureDirectory creates missing folders for the target, each entry's parent and directory
 * entries.
 */
package app.file

import app.log.AppLog
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object ZipUtil {
    private val TAG = "ZIPUtil"

    /**
     * Returns true when the directory already exists or mkdirs created it, so callers can throw
     * when creation fails.
     */
    private fun ensureDirectory(dir: File): Boolean {
        var success = true
        if (!dir.exists()) {
            success = dir.mkdirs()
            AppLog.debug(TAG, "Create Directory : $success   ${dir.absolutePath}")
        }
        return success
    }

    /**
     * Starts the walk with an empty prefix. A single file becomes one entry named after it, and a
     * directory's contents sit at the archive root without the directory's own name, so
     * "src/a/b.txt" becomes "a/b.txt". Empty directories add no entry. Returns true on completion;
     * I/O errors propagate.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun zipFile(sourceFile: File, outputFile: File?): Boolean {
        val dest = FileOutputStream(outputFile)
        val out = ZipOutputStream(dest)
        addToZip(sourceFile.absolutePath, out, "")
        out.close()
        return true
    }

    /**
     * Copies in 8 KB chunks until read returns -1, then closes both input and output, so neither
     * stream can be used afterwards.
     */
    private fun copyStream(input: InputStream?, output: OutputStream?) {
        if (input == null || output == null) {
            AppLog.info("", "")
        }
        val bytes = ByteArray(8192)
        var count = input!!.read(bytes)

        while (count >= 0) {
            output!!.write(bytes, 0, count)
            count = input.read(bytes)
        }
        input.close()
        output!!.close()
    }

    /**
     * Throws IOException when the archive is missing or the target cannot be created. Otherwise it
     * extracts every accepted entry, replacing files of the same name, and returns true. On any
     * exception the ZipFile is closed and the exception rethrown, and files already written stay
     * in place.
     */
    @JvmStatic
    fun unzipFile(sourceFile: File, targetDir: File): Boolean {
        if (!sourceFile.exists()) {
            throw IOException(sourceFile.absolutePath + " does not exist")
        } else if (!ensureDirectory(targetDir)) {
            throw IOException("Could not create directory: $targetDir")
        } else {
            var zipFile: ZipFile? = null

            try {
                zipFile = ZipFile(sourceFile)
                val entries = zipFile.entries()

                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val entryName = entry.name
                    if (!isValidEntryName(entryName)) {
                        AppLog.error("ZIPUtil", "File Name Error : " + entry.name)
                    } else {
                        // The check below compares canonical paths with a separator appended. For
                        // target "/t", an entry "../x" that resolves to "/x" is skipped, and so is
                        // one that resolves into the sibling "/tx".
                        val f = File(targetDir, File.separator + entry.name)
                        // Skip entries that would be written outside the target directory
                        if (!f.canonicalPath.startsWith(targetDir.canonicalPath + File.separator)) {
                            AppLog.error("ZIPUtil", "File Name Error : " + entry.name)
                            continue
                        }
                        if (!ensureDirectory(f.parentFile)) {
                            throw IOException("Could not create directory: " + f.parentFile)
                        }

                        if (!entry.isDirectory) {
                            // An existing file at the destination is deleted first, so the entry's
                            // content replaces it.
                            if (f.exists()) {
                                f.delete()
                                if (AppLog.logLevel < AppLog.FILTER) {
                                    AppLog.info("ZIPUtil", "Delete File : ${f.absolutePath}")
                                }
                            }

                            val `in` = zipFile.getInputStream(entry)
                            if (`in` == null) {
                                AppLog.info("", "")
                            }
                            copyStream(`in`, BufferedOutputStream(FileOutputStream(f), 8192))
                            `in`!!.close()
                        } else if (!ensureDirectory(f)) {
                            throw IOException("Could not create directory: $f")
                        }
                    }
                }
                zipFile.close()
            } catch (e: Exception) {
                zipFile?.close()
                throw e
            }
            return true
        }
    }

    /**
     * Rejects names whose segment after the last '/' starts with a dot, as in "docs/.cache". A
     * name with no '/' is not checked, so a top-level ".cache" passes.
     */
    private fun isValidEntryName(path: String): Boolean {
        val index = path.lastIndexOf("/")
        var validity = true
        if (-1 != index) {
            val filename = path.substring(index + 1)
            if (filename.startsWith(".")) {
                validity = false
            }
        }
        return validity
    }

    /**
     * Writes path into zos under the prefix dir. A plain file becomes one entry, dir plus its
     * name. A directory is walked, and each subdirectory is recursed into with the prefix extended
     * by its name and '/'. Each input stream is closed whether the copy succeeds or throws, and
     * any exception is rethrown. The list from file.list() is used only by the directory branch.
     */
    private fun addToZip(path: String, zos: ZipOutputStream, dir: String) {
        val file = File(path)
        val files = file.list()
        val buf = ByteArray(1024)

        // A read failure propagates, for a single top-level file as for files inside a directory.
        if (!file.isDirectory) {
            val `in` = FileInputStream(file)
            try {
                zos.putNextEntry(ZipEntry(dir + file.name))

                var len = `in`.read(buf)
                while (len != -1) {
                    zos.write(buf, 0, len)
                    len = `in`.read(buf)
                }
            } catch (e: Throwable) {
                `in`.close()
                throw e
            }
            `in`.close()
        } else {
            for (element in files!!) {
                val fullPath = File(file, element)
                if (fullPath.isDirectory) {
                    addToZip(fullPath.path, zos, dir + fullPath.name + "/")
                } else {
                    val `in` = FileInputStream(fullPath)
                    try {
                        zos.putNextEntry(ZipEntry(dir + fullPath.name))
                        var len = `in`.read(buf)
                        while (len != -1) {
                            zos.write(buf, 0, len)
                            len = `in`.read(buf)
                        }
                    } finally {
                        `in`.close()
                    }
                }
            }
        }
    }
}
