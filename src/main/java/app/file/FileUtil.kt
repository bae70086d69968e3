/*
 * Copies, moves, deletes and lists files for the app, treating paths that begin with ImageLoader's
 * asset root as entries read through the app's AssetManager rather than files on disk. copyFile
 * walks directories and hands each plain file to copyFileContent, which uses either an asset
 * stream or a file-channel copy. moveFile renames within one parent directory and otherwise copies
 * and then deletes through copyFile and deleteFile. resolvePath turns a storage type and a
 * relative path into a full path, and the extension helpers feed getMimeType and isImageFile.
 * Failures are mostly logged and reported as false, but copyFileContent rethrows disk errors,
 * which copyFile and moveFile catch and turn into false.
 */
package app.file

import android.content.Context
import android.content.res.AssetManager
import android.os.Build
import android.os.Environment
import android.webkit.MimeTypeMap
import app.log.AppLog
import path.AppPathProvider
import app.resource2.ImageLoader
import com.galvetia.bizmob.core.application.BMCInit
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import json.*
import json.JsonArray
import json.JsonObject2

object FileUtil {
    private var TAG = "FileUtil"

    /**
     * Deletes recursively: each child of a directory is emptied by the recursive call and then
     * removed, but the directory passed in stays in place, so callers that want it gone delete it
     * afterwards, as moveFile does. The result reflects only thrown exceptions, not the Boolean
     * that File.delete returns.
     */
    @JvmStatic
    fun deleteFile(file: File): Boolean {
        AppLog.info(TAG, "file.getAbsolutePath()" + file.absolutePath)
        if ("" == file.absolutePath) {
            AppLog.info(TAG, "Error delete file$file")
            return false
        }
        if (file.isDirectory) {
            val files = file.listFiles()
            for (f in files) {
                // The recursive call empties a child directory first, since File.delete cannot
                // remove a non-empty directory.
                deleteFile(f)
                AppLog.info(TAG, "delete directory" + f.absolutePath + ", name:" + f.name)
                try {
                    f.delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                    return false
                }
            }
        } else {
            try {
                AppLog.info(TAG, "delete file" + file.absolutePath + ", name:" + file.name)
                file.delete()
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
        }
        return true
    }

    /**
     * Copies a file or a whole directory tree. For a directory, the target is created if missing
     * and each entry is copied by name: plain files go through copyFileContent and subdirectories
     * through recursion, stopping with false at the first failure. For a single file, the target's
     * parent directories are created first. Any exception, including one rethrown by
     * copyFileContent, is printed and turned into false.
     */
    @JvmStatic
    fun copyFile(source_file_name: String, target_file_name: String): Boolean {
        try {
            val src = File(source_file_name)
            if (src.isDirectory) {
                val list = src.list()
                val target = File(target_file_name)
                if (!target.exists()) {
                    target.mkdirs()
                }
                var i = 0
                while (i < list.size) {
                    // Child paths are joined with '/': source "/a/src" and entry "x.txt" give
                    // "/a/src/x.txt", copied to "/t/x.txt" for target "/t".
                    val sourcePath = "$source_file_name/${list[i]}"
                    val targetPath = "$target_file_name/${list[i]}"
                    if (!File(sourcePath).isDirectory) {
                        if (!copyFileContent(sourcePath, targetPath)) return false
                    } else {
                        if (!copyFile(sourcePath, targetPath)) return false
                    }
                    i++
                }
                return true
            } else {
                createParentDir(target_file_name)
                return copyFileContent(source_file_name, target_file_name)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    @Suppress("unused")
    @JvmStatic
    fun fileExists(filePath: String): Boolean {
        var isExist = false
        if (filePath.startsWith(ImageLoader.getAssetRoot())) {
            val context: Context = BMCInit.context!!
            val ast: AssetManager = context.assets
            val realPath = filePath.replace(ImageLoader.getAssetRoot(), "")
            try {
                ast.open(realPath)
                isExist = true
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        } else {
            val file = File(filePath)
            isExist = file.exists()
        }
        return isExist
    }

    /**
     * Moves by rename when the text before the last '/' matches in both paths, as "/d/a.txt" to
     * "/d/b.txt" share "/d". Otherwise, as for "/d/a.txt" to "/e/a.txt", it copies and then
     * deletes the source. A missing source returns false, and so does a path with no '/', where
     * substring throws into the catch.
     */
    @JvmStatic
    fun moveFile(source_file_name: String, target_file_name: String): Boolean {
        try {
            val from = File(source_file_name)

            if (from.exists()) {
                AppLog.info(TAG, "rename to : $source_file_name : $target_file_name")

                val source_root = source_file_name.lastIndexOf("/")
                val target_root = target_file_name.lastIndexOf("/")
                val source_disk = source_file_name.substring(0, source_root)
                val target_disk = target_file_name.substring(0, target_root)
                if (source_disk == target_disk) {
                    val to = File(target_file_name)
                    if (!from.renameTo(to)) {
                        AppLog.info(TAG, "fail renameTo : $source_file_name")
                        return false
                    }
                } else {
                    // The source is deleted only once the copy has succeeded.
                    if (!copyFile(source_file_name, target_file_name)) return false
                    // deleteFile only empties a directory, so the delete that follows removes the
                    // emptied directory itself, or finds nothing left for a single file.
                    deleteFile(from)
                    from.delete()
                }
            } else {
                AppLog.info(TAG, "file not exist : $source_file_name")
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Maps a storage type and a path to a full path. Paths already under ImageLoader.ROOT_PATH or
     * the external storage root come back as given, whatever the type. "camera" and
     * "public_download" add a '/' only when the path lacks one, so "a.jpg" and "/a.jpg" give the
     * same result. "contents" and "external" always add one, while "download", "temporary",
     * "assets" and "internal" concatenate with no separator. "absolute" and unknown types return
     * the path unchanged; an unknown type also writes a log line.
     */
    @JvmStatic
    fun resolvePath(type: String, path: String): String {
        if (path.startsWith(ImageLoader.ROOT_PATH)) {
            AppLog.info(TAG, "internal AbsolutePath : $path")
            return path
        }

        val externalRoot = Environment.getExternalStorageDirectory().absolutePath
        if (path.startsWith(externalRoot)) {
            AppLog.info(TAG, "external AbsolutePath : $path")
            return path
        }

        var resultPath = path
        when (type) {
            "camera" -> {
                resultPath = BMCInit.context!!.getExternalFilesDir(
                    Environment.DIRECTORY_PICTURES
                )!!.absolutePath + if (resultPath.startsWith("/")) resultPath else "/$resultPath"
            }
            "download" -> resultPath = AppPathProvider.getDownloadPath() + resultPath
            "temporary" -> resultPath = AppPathProvider.getDownloadPath() + resultPath
            "contents" -> resultPath = ImageLoader.ROOT_PATH + ImageLoader.CONTENT_ROOT + "/" + resultPath
            "assets" -> {
                AppLog.info(TAG, ImageLoader.getAssetRoot() + resultPath)
                resultPath = ImageLoader.getAssetRoot() + resultPath
            }
            "internal" -> resultPath = ImageLoader.ROOT_PATH + resultPath
            "external" -> {
                // From API level R, the app-specific external files directory is used in place of
                // the shared external storage root.
                resultPath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    BMCInit.context!!.getExternalFilesDir(null)!!.absolutePath + "/" + resultPath
                } else {
                    Environment.getExternalStorageDirectory().absolutePath + "/" + resultPath
                }
            }
            "absolute" -> return resultPath // 경로랑 파일명 둘 다 있음
            "public_download" -> resultPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            ).toString() + if (resultPath.startsWith("/")) resultPath else "/$resultPath"
            else -> AppLog.info(TAG, "maybe error : $resultPath")
        }
        return resultPath
    }

    /**
     * Lists only the direct children of rootDir as JSON. "result" is true when the path exists,
     * and each child adds an object with "file_path" (rootDir joined with the name) and
     * "is_directory". A missing path gives an empty array and false. An exception, such as from a
     * null rootDir or from a plain file whose list() is null, is printed, and the object built so
     * far is returned.
     */
    @JvmStatic
    fun getDirectoryInfo(rootDir: String?): JsonObject2 {
        val jObj = JsonObject2()
        val directoryInfo = JsonArray()
        try {
            var jFileObj: JsonObject2
            val file = File(rootDir)
            if (file.exists()) {
                jObj.put("directory_info", directoryInfo)
                jObj.put("result", true)

                for (fn in file.list()!!) {
                    jFileObj = JsonObject2()
                    val fileOrDir = File(rootDir, fn)
                    if (fileOrDir.isDirectory) {
                        jFileObj.put("file_path", fileOrDir.path)
                        jFileObj.put("is_directory", true)
                        directoryInfo.add(jFileObj)
                    } else {
                        jFileObj.put("file_path", fileOrDir.path)
                        jFileObj.put("is_directory", false)
                        directoryInfo.add(jFileObj)
                    }
                    AppLog.info(TAG, "getDirectoryInfo : ${fileOrDir.path}")
                }
            } else {
                AppLog.info(TAG, "notFound : null")
                jObj.put("directory_info", directoryInfo)
                jObj.put("result", false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        AppLog.info(TAG, jObj.toString())
        return jObj
    }

    /**
     * Returns the text after the last dot, or an empty string when there is none: "photo.JPG"
     * gives "JPG", "a.tar.gz" gives "gz", and both "README" and "name." give "". Case is kept;
     * both callers below lowercase the name.
     */
    @JvmStatic
    fun getFileExtension(filename: String): String {
        val index = filename.lastIndexOf('.')
        return if (index == -1) filename.substring(filename.length) else filename.substring(index + 1)
    }

    /**
     * Takes only the last path segment, so dots in directory names are ignored, then looks up its
     * lowercased extension in MimeTypeMap, which returns null for an unknown extension.
     */
    @JvmStatic
    fun getMimeType(filePath: String?): String? {
        val file = File(filePath)
        val name = file.name
        val extension = getFileExtension(name.lowercase(Locale.getDefault()))
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    /**
     * Case-insensitive: "Photo.PNG" counts as an image, while "webp" or a name without an
     * extension does not.
     */
    @JvmStatic
    fun isImageFile(filename: String): Boolean {
        return when (getFileExtension(filename).lowercase(Locale.getDefault())) {
            "jpg", "jpeg", "bmp", "png", "gif" -> true
            else -> false
        }
    }

    /**
     * Copies one file's bytes to target_file_name, creating or overwriting it but not its parent
     * directories. Asset-rooted sources are streamed from AssetManager in 1 KB chunks, and any
     * failure there returns false. Disk sources return false when missing, while stream or channel
     * errors are printed and rethrown for the caller to handle.
     */
    @Throws(IOException::class)
    fun copyFileContent(sourcePath: String, target_file_name: String?): Boolean {
        if (sourcePath.startsWith(ImageLoader.getAssetRoot())) {
            val manager = BMCInit.context!!.assets
            try {
                // Removing the asset root leaves a path relative to the asset folder, which is the
                // form AssetManager.open takes.
                val realPath = sourcePath.replace(ImageLoader.getAssetRoot(), "")
                val `is`: InputStream = manager.open(realPath)
                val fos = FileOutputStream(target_file_name)
                val buffer = ByteArray(1024)
                var count: Int
                // read returns -1 at the end of the stream; each write takes only count bytes,
                // since the last read may fill the buffer only partly.
                while (`is`.read(buffer).also { count = it } != -1) {
                    fos.write(buffer, 0, count)
                }
                `is`.close()
                fos.flush()
                fos.close()
            } catch (e: Exception) {
                AppLog.error(TAG, e.message)
                AppLog.info(TAG, "Failed to copy rect_sky file from asset.")
                return false
            }
            AppLog.info(TAG, "Succeed to copy rect_sky file from asset.")
        } else {
            if (!File(sourcePath).exists()) {
                AppLog.info(TAG, "File not Found : $sourcePath")
                return false
            }
            val src = File(sourcePath)
            val dest = File(target_file_name)
            try {
                val fis = FileInputStream(src)
                val fos = FileOutputStream(dest)
                val inChannel = fis.channel
                val outChannel = fos.channel
                // Transfers the source's full size from offset 0 in a single channel call.
                inChannel.transferTo(0, inChannel.size(), outChannel)
                outChannel.close()
                inChannel.close()
                fos.close()
                fis.close()
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            }
        }
        return true
    }

    /**
     * Creates the directories above target_file_name: "/data/out/a.txt" makes "/data/out". The
     * slash must come after index 0, so a name without '/', or with only a leading one, takes no
     * directory prefix.
     */
    fun createParentDir(target_file_name: String) {
        val target_root = target_file_name.lastIndexOf('/')
        val target_disk = if (target_root > 0) {
            target_file_name.substring(0, target_root)
        } else {
            ""
        }

        val f = File(target_disk)
        if (!f.exists()) {
            f.mkdirs()
        }
    }
}
