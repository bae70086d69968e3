/*
 * Runs image jobs that a bridge caller requests by id: reading image size and GPS data,
 * re-encoding and resizing files, and rotating or mirroring a picture. handleCall reads the
 * request, sends the param object to getImageInfo, resizeImages or rotateImage, and passes the
 * returned JSON to the listener under the callback name. Each handler may replace that callback
 * from its own param. exifOrientationToDegrees sets the isFlip and isTrans fields, which
 * flipOrTransformBitmap reads later. The progress field decides whether showProgress and
 * hideProgress post dialog work to the handler around a resize or rotate job.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.webkit.MimeTypeMap
import app.file.FileUtil
import app.log.AppLog
import app.resource2.ResourceIds
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.AppUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import json.*
import json.JsonArray
import json.JsonException
import json.JsonObject2

/**
 * One instance keeps its request fields between calls, so values such as progress and the flip
 * flags carry over unless a later request replaces them.
 */
class ImagePlugin : BMCPlugin() {

    /**
     * Set again from activity on every handleCall; it is the context for media scanning and
     * progress-dialog strings.
     */
    private lateinit var mActivity: Activity
    /**
     * The byte threshold for choosing a decode sample size: 10 * 1024 * 1024 = 10485760 bytes.
     */
    private var LOAD_BITMAP_LIMIT = (10 * 1024 * 1024).toLong() //10M이상 넘는 이미지 메모리에 Load하지 않음.
    private var root: JsonObject2 = JsonObject2() // Root 비지니스 데이터
    /**
     * Only resizeImages and rotateImage set this, and only when their param has "progress", so it
     * keeps the value from an earlier request otherwise.
     */
    private var progress: Boolean = false // 진행상황 표시 여부
    /**
     * Kept as a field so the outer catch can build its error data from the request that failed.
     */
    private var param: JsonObject2? = null // 파라메터로 들어오는 데이터
    private var data: JsonObject2? = null
    /**
     * Set to true by exifOrientationToDegrees for mirrored EXIF orientations and read by
     * flipOrTransformBitmap; no code shown here sets them back to false.
     */
    private var isFlip: Boolean = false
    private var isTrans: Boolean = false

    /**
     * A request without "param" sends nothing back; any exception in dispatch or a handler is
     * reported through the "error" channel instead of the callback.
     */
    override fun handleCall(data: JsonObject2?) {

        try {

            mActivity = this.activity!!
            this.data = data

            if (data!!.has("param")) {
                val id = data.getString("id")
                var _list = JsonArray()
                var result = JsonObject2()
                var fileMethodInfo: String? = null
                param = data.getJsonObject("param") // 액션 추출

                // An unrecognised id leaves fileMethodInfo null, so no branch below runs and an
                // empty result object still goes to the callback.
                when (id) {
                    "GET_IMAGE_INFO" -> {
                        fileMethodInfo = "GET_IMAGE_INFO"
                    }
                    "GET_FILE_INFO" -> {
                        fileMethodInfo = "GET_FILE_INFO"
                    }
                    "RESIZE_IMAGE" -> {
                        fileMethodInfo = "RESIZE_IMAGE"
                    }
                    "ROTATE_IMAGE" -> {
                        fileMethodInfo = "ROTATE_IMAGE"
                    }
                }

                if (fileMethodInfo == "GET_IMAGE_INFO") {
                    _list = getImageInfo(param!!)
                    result.put("result", true)
                    result.put("list", _list)
                } else if (fileMethodInfo == "GET_FILE_INFO") {
                    _list = getImageInfo(param!!)
                    result.put("result", true)
                    result.put("list", _list)
                } else if (fileMethodInfo == "RESIZE_IMAGE") {
                    _list = resizeImages(param!!)
                    result.put("result", true)
                    result.put("list", _list)
                } else if (fileMethodInfo == "ROTATE_IMAGE") {
                    // A rotate job returns a single object with its own "result" and "path"
                    // instead of a list.
                    result = rotateImage(param!!)
                }

                // callback was set before this line by the handler's own "callback" parameter, if
                // the request had one.
                listener!!.execute("callback", callback, result)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            try {
                // If building or sending the error data throws a JsonException, the stack trace is
                // printed and the caller gets no reply.
                val errData = AppUtil.buildErrorData(param, e.message)
                listener!!.execute("error", "error", errData)
            } catch (ignored: JsonException) {
                ignored.printStackTrace()
            }

        }

    }

    /**
     * Returns one entry per "file_path" element, each with path, index, file_size, a detail object
     * and result; a failure on one file marks only that entry false, and the loop goes on to the
     * next file.
     */
    private fun getImageInfo(data: JsonObject2): JsonArray {

        var files = JsonArray()
        val result = JsonArray()
        val option = BitmapFactory.Options()

        if (data.has("callback")) {
            callback = data.getString("callback")
        }

        if (data.has("file_path")) {
            files = data.getJsonArray("file_path")
        }

        // An absent "file_path" leaves files as an empty array, so the result is an empty list.
        val len = files.length()

        for (i in 0 until len) {
            val image = JsonObject2()

            // With only the bounds decoded, decodeFile fills outWidth and outHeight without
            // allocating pixels, which keeps large files cheap to inspect.
            option.inJustDecodeBounds = true
            val selData = files.getJsonObject(i)
            val pathType = if (selData.has("source_path_type")) selData.getString("source_path_type") else ""
            val sourcePath = if (selData.has("source_path")) selData.getString("source_path") else ""
            val index = if (selData.has("index")) selData.getString("index") else ""

            // Missing keys resolve from empty strings; what FileUtil.resolvePath makes of them
            // decides which file is opened.
            val filePath = FileUtil.resolvePath(pathType, sourcePath)

            val detail = JsonObject2()
            image.put("path", filePath)
            image.put("detail", detail)
            image.put("index", index)

            try {

                BitmapFactory.decodeFile(filePath, option)

                var width = option.outWidth
                var height = option.outHeight

                val f = File(filePath)
                // getFileExtensionFromUrl yields the file extension, and the JPEG test below uses
                // that extension, not a MIME type.
                val mimeType = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString())

                image.put("file_size", if (f.exists()) f.length() else 0L)

                // Only these extensions are read for EXIF; other files report just size and
                // dimensions and still count as a success.
                if (mimeType.endsWith("jpg", true) || mimeType.endsWith("jpeg", true) || mimeType.endsWith("jpe", true) || mimeType.endsWith("jfif", true) || mimeType.endsWith("jif", true)) {
                    val exif = ExifInterface(filePath)
                    val attrLATITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)
                    val attrLONGITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)

                    var latitude = 0.0
                    var longitude = 0.0

                    // A reference of "S" or "W" makes the value negative, and a missing reference
                    // leaves 0.0; for example "S" with 33.5 gives -33.5.
                    if (attrLATITUDE_REF == "N") {
                        latitude = parseGpsCoordinate(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)!!)
                    } else if (attrLATITUDE_REF == "S") {
                        latitude = 0 - parseGpsCoordinate(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)!!)
                    }

                    if (attrLONGITUDE_REF == "E") {
                        longitude = parseGpsCoordinate(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)!!)
                    } else if (attrLONGITUDE_REF == "W") {
                        longitude = 0 - parseGpsCoordinate(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)!!)
                    }

                    // check exif orientation
                    // swap is needed when orientation is Portrait;
                    // i.e. the width and height which are read have to be swapped.
                    try {
                        // Orientation 6 maps to 90 degrees, so a stored 4000x3000 frame is
                        // reported as 3000 wide and 4000 high. This call can also set isFlip or
                        // isTrans.
                        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                        AppLog.info("gallery orientation", orientation.toString())
                        val orientationDeg = exifOrientationToDegrees(orientation)
                        AppLog.info("gallery orientation", orientationDeg.toString())
                        if (orientationDeg == 90 || orientationDeg == 270) {
                            val temp = width
                            width = height // swap
                            height = temp
                        }
                    } catch (e: Exception) {
                        AppLog.error("error", e.toString())
                    }

                    detail.put("latitude", latitude)
                    detail.put("longitude", longitude)
                    // The raw tag string is passed on; it is null when the file has no orientation
                    // tag.
                    detail.put("orientation", exif.getAttribute(ExifInterface.TAG_ORIENTATION))

                    image.put("result", true)
                } else {
                    image.put("result", true)
                }
                // Non-JPEG files report the stored bounds unchanged.
                detail.put("width", width)
                detail.put("height", height)
                result.put(image)

            } catch (e: Exception) {
                // The entry still carries path, index and any fields already added, so the caller
                // can match the failure to its input.
                image.put("result", false)
                result.put(image)
                e.printStackTrace()
            }
        }

        return result
    }

    /**
     * Parses EXIF "num/den,num/den,num/den" text into decimal degrees; for "37/1,30/1,36/1" that
     * is 37 + 30/60 + 36/3600 = 37.51.
     */
    private fun parseGpsCoordinate(coordinate: String): Double {
        val tokens: List<String> = ",".toRegex().split(coordinate, 3)

        // Each part is a rational; a part without "/" or with fewer than three comma groups makes
        // the index access throw, which the caller's per-file catch handles.
        var parts: List<String> = "/".toRegex().split(tokens[0], 2)
        val degrees = parts[0].toDouble() / parts[1].toDouble()

        parts = "/".toRegex().split(tokens[1], 2)
        val minutes = parts[0].toDouble() / parts[1].toDouble()

        parts = "/".toRegex().split(tokens[2], 2)
        val seconds = parts[0].toDouble() / parts[1].toDouble()

        return degrees + (minutes / 60) + (seconds / 3600)
    }

    /** Converts an EXIF orientation value to Degrees.  */
    private fun exifOrientationToDegrees(exifOrientation: Int): Int {
        // ROTATE_90 and ROTATE_270 map straight to their angles. TRANSPOSE and TRANSVERSE also
        // give 90 and 270 but set isTrans, and the two FLIP values give 0 and 180 but set isFlip.
        // Any other value, NORMAL included, gives 0.
        return when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                isTrans = true
                90
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                isTrans = true
                270
            }
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                isFlip = true
                0
            }
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                isFlip = true
                180
            }
            else -> 0
        }
    }

    /**
     * Reads the resize options once, then runs resizeAndSaveImage for each source and returns
     * origin_path and target_path pairs, with the progress dialog around the loop.
     */
    private fun resizeImages(data: JsonObject2): JsonArray {

        var imagePaths = JsonArray()
        val list = JsonArray()

        if (data.has("callback")) {
            callback = data.getString("callback")
        }

        if (data.has("image_paths")) {
            imagePaths = data.getJsonArray("image_paths")
        }

        var copyFlag = false

        if (data.has("copy_flag")) {
            copyFlag = data.getBoolean("copy_flag")
        }

        if (data.has("progress")) {
            progress = data.getBoolean("progress")
        }

        var width = 0
        if (data.has("width")) {
            // Accepts an Int, a Double (cut down to an Int) or a numeric String; an empty String
            // or any other type means 0, while a non-numeric String throws and sends the request
            // to the error path.
            width = when (data.get("width")) {
                is Int -> data.getInt("width")
                is Double -> data.getDouble("width").toInt()
                is String -> if (data.getString("width") != "") data.getString("width").toInt() else 0
                else -> 0
            }
        } else {
            width = 0
        }

        var height = 0
        if (data.has("height")) {
            height = when (data.get("height")) {
                is Int -> data.getInt("height")
                is Double -> data.getDouble("height").toInt()
                is String -> if (data.getString("height") != "") data.getString("height").toInt() else 0
                else -> 0
            }
        } else {
            height = 0
        }

        var compressRate = 0
        if (data.has("compress_rate")) {
            // A Double is read as a fraction, so 0.85 becomes 85, while an Int is taken as is, so
            // 1 stays 1. The key being absent gives 100, but an unsupported type gives 0.
            compressRate = when (data.get("compress_rate")) {
                is Int -> data.getInt("compress_rate")
                is Double -> (data.getDouble("compress_rate") * 100).toInt()
                is String -> if (data.getString("compress_rate") != "") data.getString("compress_rate").toInt() else 0
                else -> 0
            }
        } else {
            compressRate = 100
        }
        var fileSize = 0L

        if (data.has("file_size")) {
            // A byte limit for the output; 0 turns off the shrink loop in resizeAndSaveImage.
            fileSize = when (data.get("file_size")) {
                is Int -> data.getInt("file_size").toLong()
                is Long -> data.getLong("file_size")
                is String -> if (data.getString("file_size") != "") data.getString("file_size").toLong() else 0L
                else -> 0L
            }
        } else {
            fileSize = 0L
        }

        var sampleSize = 0
        // 0 lets compressToFile and resizeImageFile choose a sample size from the file length.
        if (data.has("sampleSize")) {
            sampleSize = data.getInt("sampleSize")
        }

        var targetPathType = ""
        if (data.has("target_path_type")) {
            targetPathType = data.getString("target_path_type")
        }

        var targetPath = ""
        if (data.has("target_path")) {
            targetPath = data.getString("target_path")
        }

        // The target directory is resolved even when copy_flag is false, though only the copy
        // branch writes there.
        targetPath = FileUtil.resolvePath(targetPathType, targetPath)

        showProgress()

        val len = imagePaths.length()

        for (i in 0 until len) {

            val selData = imagePaths.getJsonObject(i)
            val pathType = if (selData.has("source_path_type")) selData.getString("source_path_type") else ""
            val sourcePath = if (selData.has("source_path")) selData.getString("source_path") else ""
            val fullPath = FileUtil.resolvePath(pathType, sourcePath)

            // The returned path is the source path when copy_flag is false, because the file is
            // rewritten in place, or when the file name cannot be parsed.
            val resizePath = resizeAndSaveImage(copyFlag, fullPath, targetPath, width, height, compressRate, fileSize, sampleSize)
            val data = JsonObject2()
            data.put("origin_path", fullPath)
            data.put("target_path", resizePath)
            list.put(data)

        }

        hideProgress()

        return list
    }

    /**
     * Re-encodes one image to newPath at compressRate. It then scales it to exact width and height
     * when both are given, or fits it by one side when only one is given. If neither is given but
     * a file-size limit is, it shrinks the image until it fits. The original orientation tag and
     * other EXIF fields are copied onto the result.
     */
    private fun resizeAndSaveImage(copyFlag: Boolean, sourcePath: String, targetPath: String, width: Int, height: Int, compressRate: Int, fileSize: Long, sampleSize: Int): String {

        var tempPath = sourcePath
        var newPath = sourcePath

        try {

            // The name is split at the last "/" and then at the last "."; a name with no dot gives
            // index -1, substring throws, and the outer catch returns the path unchanged.
            val tempPathCount = tempPath.lastIndexOf("/") + 1
            var filename = tempPath.substring(tempPathCount, tempPath.length)

            val dotPosition = filename.lastIndexOf(".")
            var realFilename = filename.substring(0, dotPosition)
            var ext = filename.substring(dotPosition, filename.length)

            var format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG

            // PNG is chosen only for a ".png" extension in any case; every other extension is
            // encoded as JPEG.
            if (ext.lowercase(Locale.getDefault()) == ".png") {
                format = Bitmap.CompressFormat.PNG
            }

            // The match is case sensitive, so only a lowercase ".heic" is renamed to ".jpg"; the
            // data was already going to be encoded as JPEG.
            if (ext == ".heic") {
                ext = ".jpg"
            }

            // With copyFlag, photo.png in the source folder becomes photo_resize.png under
            // targetPath, and the directory is created first if needed.
            if (copyFlag) {
                val targetDir = File(targetPath)
                if (!targetDir.exists()) {
                    targetDir.mkdirs()
                }
                newPath = targetPath + "/" + realFilename + "_resize" + ext
            }

            /** EXIF  */
            var exif: ExifInterface
            try {
                // Read from the untouched source before anything is written, since newPath may be
                // the same file.
                exif = ExifInterface(tempPath)
            } catch (e: Exception) {
                e.printStackTrace()
                return newPath
            }
            val exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            // compressToFile writes the first re-encoded copy to newPath, and every later step
            // reads from or overwrites that copy.
            if (compressToFile(tempPath, newPath, format, compressRate, sampleSize)) {
                // 파일에 저장한 후 파일 크기를 읽음
                val f = File(newPath)
                // This size drives the shrink loop below.
                var currentSize = if (f.exists()) f.length() else 0L

                if (height > 0 || width > 0) {

                    // With both sides given, the bitmap is stretched to exactly width x height and
                    // the aspect ratio is not kept.
                    if (height > 0 && width > 0) {
                        val b = BitmapFactory.decodeFile(newPath)
                        val be = Bitmap.createScaledBitmap(b, width, height, true)

                        val out = FileOutputStream(newPath)
                        be.compress(format, compressRate, out)
                        be.recycle()
                        out.close()
                    } else {
                        // resizeImageFile works from the source path and writes to the same name
                        // pattern, so with copyFlag it overwrites newPath, and without it the
                        // source.
                        resizeImageFile(copyFlag, tempPath, targetPath, width, height, compressRate, sampleSize)
                    }

                    // more control over output:
                    val out2 = ExifInterface(newPath)
                    // Image width and length are not copied, so the resized file keeps its own
                    // size tags, and the orientation is written from the source value.
                    copyExifAttributes(exif, out2)
                    out2.setAttribute(ExifInterface.TAG_ORIENTATION, "" + exifOrientation)
                    out2.saveAttributes()

                } else {
                    // 지정한 파일 크기를 넘으면 80%씩 줄여 다시 저장
                    if (fileSize > 0L && currentSize > fileSize) {
                        // Each pass cuts both sides to 80% and re-encodes until the file is at or
                        // under fileSize, so 2000x1500 goes to 1600x1200 and then 1280x960.
                        val option = BitmapFactory.Options()
                        option.inPreferredConfig = Bitmap.Config.ARGB_8888
                        option.inScaled = false

                        val b = BitmapFactory.decodeFile(newPath, option)

                        var width = 0.0f
                        var height = 0.0f
                        // The EXIF is written again after each pass so the size check includes it.
                        while (currentSize > fileSize) {
                            val bitmap = BitmapFactory.decodeFile(newPath, option)

                            // outWidth and outHeight come from the decode of the file written by
                            // the previous pass.
                            width = (option.outWidth * 0.8).toFloat()
                            height = (option.outHeight * 0.8).toFloat()

                            val bitmap2 = Bitmap.createScaledBitmap(bitmap, width.toInt(), height.toInt(), true)
                            val out = FileOutputStream(newPath)
                            bitmap2.compress(format, compressRate, out)
                            bitmap2.recycle()
                            out.close()

                            // more control over output:
                            val out2 = ExifInterface(newPath)
                            copyExifAttributes(exif, out2)
                            out2.setAttribute(ExifInterface.TAG_ORIENTATION, "" + exifOrientation)
                            out2.saveAttributes()

                            val f = File(newPath)
                            if (f.exists()) {
                                currentSize = f.length()
                            }
                        }
                        // After the loop, b (decoded before the loop) is scaled to the last
                        // computed size and written once more, and EXIF is applied again.
                        val bitmap = Bitmap.createScaledBitmap(b, width.toInt(), height.toInt(), true)
                        val out = FileOutputStream(newPath)
                        bitmap.compress(format, compressRate, out)
                        bitmap.recycle()
                        out.close()

                        val out2 = ExifInterface(newPath)
                        copyExifAttributes(exif, out2)
                        out2.setAttribute(ExifInterface.TAG_ORIENTATION, "" + exifOrientation)
                        out2.saveAttributes()
                    }
                }
            } else {
                // more control over output:
                val out2 = ExifInterface(newPath)
                // Even when re-encoding fails, the EXIF copy is attempted on newPath; if that file
                // is missing, the outer catch ends the job.
                copyExifAttributes(exif, out2)
                out2.setAttribute(ExifInterface.TAG_ORIENTATION, "" + exifOrientation)
                out2.saveAttributes()
            }

            // 갤러리에 등록
            MediaScannerConnection.scanFile(mActivity, arrayOf(newPath), null) { path, uri -> onResizeScanCompleted(path, uri) }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return newPath
    }

    /**
     * Decodes path with a sample size, writes it to compressPath at compressRate, and returns
     * whether Bitmap.compress succeeded; any exception gives false.
     */
    private fun compressToFile(path: String, compressPath: String, format: Bitmap.CompressFormat, compressRate: Int, sampleSize: Int): Boolean {

        var exif: ExifInterface
        var isSuccess = false
        try {
            // EXIF
            exif = ExifInterface(path)
            val exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            val option = BitmapFactory.Options()
            option.inPreferredConfig = Bitmap.Config.ARGB_8888
            option.inScaled = false

            // 비트맵을 10M이 넘지 않도록!
            // 메모리가 터지지 않도록 샘플(1/x) 사이즈를 정한다.
            if (sampleSize != 0) {
                // A caller's sampleSize of 4 decodes a quarter of the width and height.
                option.inSampleSize = sampleSize
            } else {
                val file = File(path)
                val fileSize = if (file.exists()) file.length() else 0L

                // Integer division picks the divisor: a 25 MB file against the 10 MB limit gives
                // 2, and a file exactly at the limit still decodes at 1.
                if (fileSize > LOAD_BITMAP_LIMIT) {
                    // 몇 분의 1인지 계산한다.
                    option.inSampleSize = (fileSize / LOAD_BITMAP_LIMIT).toInt()
                } else {
                    option.inSampleSize = 1
                }
            }

            val b = BitmapFactory.decodeFile(path, option)

            val out = FileOutputStream(compressPath)

            // A bitmap encoded with Bitmap.compress carries no EXIF, which is why the orientation
            // is written back below.
            isSuccess = b.compress(format, compressRate, out)

            b.recycle()

            out.close()

            // EXIF
            if (format == Bitmap.CompressFormat.JPEG) {
                // Only JPEG output gets the orientation tag here; PNG output is left without it.
                val out2 = ExifInterface(compressPath)
                out2.setAttribute(ExifInterface.TAG_ORIENTATION, "" + exifOrientation)
                out2.saveAttributes()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return isSuccess

    }

    /**
     * Fits the image so its longer side equals width, or height when width is 0, and keeps the
     * aspect ratio. It takes EXIF rotation into account, writes to the copy path or back over
     * path, and returns the path written.
     */
    private fun resizeImageFile(copyFlag: Boolean, path: String, targetPath: String, width: Int, height: Int, compressRate: Int, sampleSize: Int): String {

        var tempPath = path

        val tempPathCount = tempPath.lastIndexOf("/") + 1
        var filename = tempPath.substring(tempPathCount, tempPath.length)

        val file = File(path)
        var imageWidth = 0
        var imageHeight = 0
        var rotate = 0

        try {
            val fis = FileInputStream(file)

            val option = BitmapFactory.Options()
            option.inJustDecodeBounds = true
            // This first decode reads only the bounds, so pixel memory is used just once, in the
            // second decode below.
            BitmapFactory.decodeStream(fis, null, option)
            fis.close()

            imageWidth = option.outWidth
            imageHeight = option.outHeight
        } catch (e: Exception) {
            e.printStackTrace()
            // If the bounds cannot be read, nothing is written and the input path is returned.
            return tempPath
        }

        try {
            var newWidth: Int
            var newHeight: Int
            var orientation = 0

            try {
                orientation = ExifInterface(tempPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                AppLog.info("gallery orientation", orientation.toString())
                rotate = exifOrientationToDegrees(orientation)
                AppLog.info("gallery orientation", rotate.toString())

                // For a 90 or 270 degree orientation the bounds are swapped, so the fit below is
                // based on the displayed shape.
                if (rotate == 90 || rotate == 270) {
                    val temp = imageWidth
                    imageWidth = imageHeight // swap
                    imageHeight = temp
                }
            } catch (e: Exception) {
                AppLog.error("error", e.toString())
            }

            // 긴 변을 width(없으면 height)에 맞추고 짧은 변은 같은 비율로 줄인다.
            if (width > 0) {
                // For 4000x3000 and width 1000: newHeight = 3000 - (3000/4000)*3000 = 750, and
                // newWidth = 1000. For 3000x4000 the result is 750x1000.
                if (imageWidth > imageHeight) {
                    newHeight = (imageHeight - ((imageWidth - width).toFloat() / imageWidth.toFloat()) * imageHeight.toFloat()).toInt()
                    newWidth = width
                } else {
                    newWidth = (imageWidth - ((imageHeight - width).toFloat() / imageHeight.toFloat()) * imageWidth.toFloat()).toInt()
                    newHeight = width
                }
            } else {
                if (imageWidth > imageHeight) {
                    newHeight = (imageHeight - ((imageWidth - height).toFloat() / imageWidth.toFloat()) * imageHeight.toFloat()).toInt()
                    newWidth = height
                } else {
                    newWidth = (imageWidth - ((imageHeight - height).toFloat() / imageHeight.toFloat()) * imageWidth.toFloat()).toInt()
                    newHeight = height
                }
            }

            val fis = FileInputStream(file)
            val option = BitmapFactory.Options()
            // Chosen the same way as in compressToFile: the given sampleSize, or file length
            // divided by the 10 MB limit.
            if (sampleSize != 0) {
                option.inSampleSize = sampleSize
            } else {
                val fileSize = file.length()
                if (fileSize > LOAD_BITMAP_LIMIT) {
                    option.inSampleSize = (fileSize / LOAD_BITMAP_LIMIT).toInt()
                } else {
                    option.inSampleSize = 1
                }
            }

            val bm = BitmapFactory.decodeStream(fis, null, option)

            val matrix = Matrix()
            matrix.setRotate(rotate.toFloat()) // matrix 적용
            // setRectToRect replaces the rotation set above, and with CENTER it keeps one uniform
            // scale, min(newWidth/imageWidth, newHeight/imageHeight). Only MSCALE_X and MSCALE_Y
            // are read back from the matrix.
            matrix.setRectToRect(RectF(0f, 0f, imageWidth.toFloat(), imageHeight.toFloat()), RectF(0f, 0f, newWidth.toFloat(), newHeight.toFloat()), Matrix.ScaleToFit.CENTER)
            val values = FloatArray(9)
            matrix.getValues(values)
            orientation = ExifInterface(tempPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            var bResize: Bitmap

            // When the bounds were swapped for rotation, they are swapped back here so the scale
            // is applied to the stored pixel layout.
            if (rotate == 90 || rotate == 270) {
                if (imageWidth > imageHeight) {
                    bResize = Bitmap.createScaledBitmap(bm!!, (imageHeight * values[Matrix.MSCALE_X]).toInt(), (imageWidth * values[Matrix.MSCALE_Y]).toInt(), true)
                } else {
                    bResize = Bitmap.createScaledBitmap(bm!!, (imageHeight * values[Matrix.MSCALE_X]).toInt(), (imageWidth * values[Matrix.MSCALE_Y]).toInt(), true)
                }
            } else {
                bResize = Bitmap.createScaledBitmap(bm!!, (imageWidth * values[Matrix.MSCALE_X]).toInt(), (imageHeight * values[Matrix.MSCALE_Y]).toInt(), true)
            }

            val dotPosition = filename.lastIndexOf(".")
            var realFilename = filename.substring(0, dotPosition)
            var ext = filename.substring(dotPosition, filename.length)

            // A lowercase ".heic" source is written with a ".jpg" name.
            if (ext == ".heic") {
                ext = ".jpg"
            }

            if (copyFlag) {
                val targetDir = File(targetPath)
                if (!targetDir.exists()) {
                    targetDir.mkdirs()
                }
                tempPath = targetPath + "/" + realFilename + "_resize" + ext
            }

            val out = FileOutputStream(tempPath)

            // PNG is used for any ".png" case; every other extension, including a renamed ".heic",
            // is written as JPEG.
            val format = if (ext.endsWith(".PNG", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            bResize.compress(format, compressRate, out)
            bResize.recycle()
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }


        return tempPath
    }

    /**
     * Loads the source, applies its own EXIF rotation, turns it back by the requested
     * orientation's angle, and applies any flip. It then saves the result as a quality-100 JPEG at
     * the target path with the source EXIF and the requested orientation tag. Any failure gives
     * result false and an empty path.
     */
    private fun rotateImage(data: JsonObject2): JsonObject2 {

        val result = JsonObject2()

        if (data.has("callback")) {
            callback = data.getString("callback")
        }

        var sourcePathType = ""
        if (data.has("source_path_type")) {
            sourcePathType = data.getString("source_path_type")
        }

        var sourcePath = ""
        if (data.has("source_path")) {
            sourcePath = data.getString("source_path")
        }

        var targetPathType = ""
        if (data.has("target_path_type")) {
            targetPathType = data.getString("target_path_type")
        }

        var targetPath = ""
        if (data.has("target_path")) {
            targetPath = data.getString("target_path")
        }

        var orientation = ExifInterface.ORIENTATION_NORMAL
        var requestedOrientation = 0
        // The same value drives the counter-rotation angle and the flip choice, and it is stored
        // as the output orientation tag; a non-numeric string throws outside the try and reaches
        // handleCall's error path.
        if (data.has("orientation")) {
            val orientationParam = data.getString("orientation")
            requestedOrientation = orientationParam.toInt()
            orientation = orientationParam.toInt()
        }

        if (data.has("progress")) {
            progress = data.getBoolean("progress")
        }

        val degrees: Int

        showProgress()

        sourcePath = FileUtil.resolvePath(sourcePathType, sourcePath)
        targetPath = FileUtil.resolvePath(targetPathType, targetPath)

        try {

            val srcExif = ExifInterface(sourcePath)
            val srcOrientation = srcExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            // This call can also set isFlip or isTrans from the source tag.
            degrees = exifOrientationToDegrees(srcOrientation)

            var bitmap = BitmapFactory.decodeFile(sourcePath)
            bitmap = rotateBitmap(bitmap, degrees)
            val rotateDegrees = exifOrientationToDegrees(requestedOrientation)

            if (rotateDegrees != 0) {
                // The requested angle is undone by turning the other way: orientation 6 gives 90
                // degrees, so the bitmap turns 270.
                bitmap = rotateBitmap(bitmap, 360 - rotateDegrees)
            }
            // A null bitmap passes through both helpers unchanged and then fails at the compress
            // call, which lands in the catch.
            val flippedBitmap = flipOrTransformBitmap(bitmap, orientation)

            // Everything up to the last "/" is the directory, which is created if missing before
            // the file is opened.
            val extract = targetPath.substring(0, targetPath.lastIndexOf("/") + 1)

            val dir = File(extract)
            if (!dir.exists()) {
                dir.mkdirs()
            }

            val out = FileOutputStream(targetPath)
            flippedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, out)
            flippedBitmap.recycle()
            out.close()

            val targetExif = ExifInterface(targetPath)
            copyExifAttributes(srcExif, targetExif)
            // The written tag is the requested orientation, not the source's, and it overwrites
            // the value copied from srcExif.
            targetExif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            targetExif.saveAttributes()

            // 갤러리에 등록
            MediaScannerConnection.scanFile(mActivity, arrayOf(targetPath), null) { path, uri -> onRotateScanCompleted(path, uri) }

            result.put("result", true)
            result.put("path", targetPath)
        } catch (e: Exception) {
            e.printStackTrace()
            result.put("result", false)
            result.put("path", "")
        }

        hideProgress()

        return result

    }

    /**
     * Mirrors the bitmap horizontally for "flip" or vertically for "tran", chosen from the
     * orientation and the shared flags, and recycles the input when a new bitmap replaces it.
     */
    private fun flipOrTransformBitmap(originalSrc: Bitmap?, orientation: Int): Bitmap? {
        var sourceBitmap = originalSrc
        var prefix = "none"
        // NORMAL and ROTATE_180 flip only when isFlip is set, and ROTATE_90 and ROTATE_270
        // transform only when isTrans is set; the four mirrored values always do, and any other
        // value leaves "none".
        when (orientation) {
            ExifInterface.ORIENTATION_NORMAL -> if (isFlip) {
                prefix = "flip"
            } else {
                prefix = "none"
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> if (isTrans) {
                prefix = "tran"
            } else {
                prefix = "none"
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> if (isFlip) {
                prefix = "flip"
            } else {
                prefix = "none"
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> if (isTrans) {
                prefix = "tran"
            } else {
                prefix = "none"
            }
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> prefix = "flip"
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> prefix = "flip"
            ExifInterface.ORIENTATION_TRANSPOSE -> prefix = "tran"
            ExifInterface.ORIENTATION_TRANSVERSE -> prefix = "tran"
        }

        if (sourceBitmap != null) {
            val matrix = Matrix()
            // With "none" the matrix is identity, so createBitmap can hand back an unchanged copy
            // or the same object.
            if (prefix == "flip") {
                matrix.setScale(-1f, 1f)
            } else if (prefix == "tran") {
                matrix.setScale(1f, -1f)
            }
            var rotateBitmap: Bitmap
            try {
                rotateBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.width, sourceBitmap.height, matrix, false)
            } catch (e: OutOfMemoryError) {
                // When memory runs out, the input is returned unchanged instead of failing the
                // job.
                return sourceBitmap
            }

            // The source is recycled only when a separate bitmap came back, so a same-object
            // result is never recycled.
            if (sourceBitmap != rotateBitmap) {
                sourceBitmap.recycle()
                sourceBitmap = rotateBitmap
            }
        }
        return sourceBitmap
    }

    /**
     * Rotates about the centre by the given angle; 0 degrees or a null bitmap returns the input as
     * it is, and on OutOfMemoryError the input comes back unrotated.
     */
    private fun rotateBitmap(originalSrc: Bitmap?, degrees: Int): Bitmap? {
        var sourceBitmap = originalSrc

        if (degrees != 0 && sourceBitmap != null) {
            val matrix = Matrix()
            // createBitmap sizes the output to the rotated bounds, so a 90 degree turn of
            // 4000x3000 yields 3000x4000.
            matrix.setRotate(degrees.toFloat(), sourceBitmap.width / 2.toFloat(), sourceBitmap.height / 2.toFloat())

            var rotateBitmap: Bitmap
            try {
                rotateBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.width, sourceBitmap.height, matrix, true)
            } catch (e: OutOfMemoryError) {
                return sourceBitmap
            }

            if (sourceBitmap != rotateBitmap) {
                sourceBitmap.recycle()
                sourceBitmap = rotateBitmap
            }
        }
        return sourceBitmap
    }

    /**
     * Copies every EXIF tag that ExifInterface exposes as a public TAG_ constant from srcExif to
     * destExif. The changes stay in memory until the caller runs saveAttributes.
     */
    private fun copyExifAttributes(srcExif: ExifInterface, destExif: ExifInterface) {
        val fields = ExifInterface::class.java.fields

        //loop through all the fields and add those attributes to the new image
        for (i in fields.indices) {
            val f = fields[i]

            // Only fields named TAG_ are used; the other constants on the class are skipped.
            if (!f.name.startsWith("TAG_")) continue

            val tag = try {
                // A TAG_ field that is not a String fails the cast and is skipped after its stack
                // trace is printed.
                f.get(null) as String
            } catch (e: Exception) {
                e.printStackTrace()
                continue
            }

            // Width and length are left out so the destination keeps the size of its new pixels;
            // tags the source does not have are skipped instead of being written as null.
            if (tag != ExifInterface.TAG_IMAGE_LENGTH && tag != ExifInterface.TAG_IMAGE_WIDTH) {
                val value = srcExif.getAttribute(tag) ?: continue

                destExif.setAttribute(tag, value)
            }
        }

    }


    companion object {

        /**
         * Both scan callbacks exist only to be passed to MediaScannerConnection; they do nothing
         * with the path or URI.
         */
        private fun onResizeScanCompleted(path: String, uri: Uri) {}

        private fun onRotateScanCompleted(path: String, uri: Uri) {}

        /**
         * Does nothing when secondaryDialog is null, and otherwise expects it to be a
         * ProgressDialog, since the cast throws for any other type.
         */
        private fun showProgressDialog(plugin: ImagePlugin) {
            if (plugin.secondaryDialog != null) {
                plugin.secondaryDialog!!.setTitle("")
                val resource = plugin.mActivity.getString(ResourceIds.getStringId(plugin.mActivity, "txt_image_converting"))
                ((plugin.secondaryDialog) as ProgressDialog).setMessage(resource)
                ((plugin.secondaryDialog) as ProgressDialog).show()
            }
        }

        private fun dismissProgressDialog(plugin: ImagePlugin) {
            if (plugin.secondaryDialog != null) {
                plugin.secondaryDialog!!.dismiss()
            }
        }

    }

    /**
     * The dialog work is posted to handler instead of run inline, and only when the request turned
     * progress on.
     */
    private fun showProgress() {
        if (progress) {
            handler.post { showProgressDialog(this) }
        }
    }

    private fun hideProgress() {
        if (progress) {
            handler.post { dismissProgressDialog(this) }
        }
    }

}
