/*
 * Lets a caller choose images or videos through a proxy picker activity and returns copies of them
 * saved in the app cache. handleCall reads callback, type_list and max_count from the call's
 * param, builds a MIME filter and launches the picker. handleActivityResult later receives the
 * chosen URIs, copies each one through copyMediaToCache, and sends the list to the stored callback
 * through the listener. The activity captured in handleCall is also used by the copy step, so a
 * result can only be handled after a call. typeList, maxCount and resultData are kept on the
 * instance, so values from one call carry over into later calls.
 */
package com.galvetia.bizmob.plugin.base

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import app.log.AppLog
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.view.image.PhotoPickerProxyActivity
import path.AppPathProvider
import json.*
import json.JsonArray
import json.JsonObject2
import java.io.File
import java.io.FileOutputStream

class OpenMediaPickerPlugin : BMCPlugin() {
    private val TAG = OpenMediaPickerPlugin::class.java.simpleName
    private lateinit var mActivity: Activity
    private var typeList = JsonArray()
    private var maxCount = 5
    private val resultData = JsonObject2()

    private val PHOTO_PICKER_CODE = 2333

    /**
     * 从系统相册中取出图片并复制到私有 Cache 并返回图片信息
     * @param uri [Uri]
     * @param index 图片索引
     * @return [JsonObject2]
     */
    private fun copyMediaToCache(uri: Uri, index: Int): JsonObject2? {
        try {
            // 读取媒体类型
            val mimeType = mActivity.contentResolver.getType(uri) ?: "application/octet-stream"

            // 判断是否为HEIC格式
            var isHeic = mimeType.contains("heic") || mimeType.contains("heif")

            // 获取原始文件大小
            var originSize = 0L
            // The size comes from the SIZE column of the first row. It stays 0 when the cursor is
            // null, has no rows or lacks that column.
            val cursor = mActivity.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val sizeIndex = it.getColumnIndex(MediaStore.Images.Media.SIZE)
                    if (sizeIndex != -1) {
                        originSize = it.getLong(sizeIndex)
                    }
                }
            }
            // 获取文件扩展名
            val extension = when {
                // For example, "image/png" maps to ".png", while "image/heic" falls through to
                // ".jpg". That suits the HEIC branch below, which re-encodes the image as JPEG.
                mimeType.startsWith("image") -> when {
                    mimeType.contains("png") -> ".png"
                    mimeType.contains("gif") -> ".gif"
                    mimeType.contains("bmp") -> ".bmp"
                    else -> ".jpg" // 默认jpg
                }

                mimeType.startsWith("video") -> when {
                    mimeType.contains("mp4") -> ".mp4"
                    mimeType.contains("avi") -> ".avi"
                    mimeType.contains("webm") -> ".webm"
                    else -> ".mp4" // 默认mp4
                }

                else -> ".bin" // 默认二进制
            }

            // 生成文件
            val file = File(AppPathProvider.cachePath, "${System.currentTimeMillis()}_$index$extension")
            (mActivity.contentResolver.openInputStream(uri) ?: return null).use { input ->
                if (!isHeic)
                    // Non-HEIC media is copied byte for byte.
                    FileOutputStream(file).use { output ->
                        input.copyTo(output)
                    }
                else {
                    // If decoding fails, the bitmap is null and no file is written. The entry is
                    // still returned, and its size reads 0.
                    val bitmap = BitmapFactory.decodeStream(input)
                    bitmap?.let {
                        FileOutputStream(file).use { output ->
                            it.compress(Bitmap.CompressFormat.JPEG, 100, output)
                        }
                        // The bitmap is released only after the JPEG has been written.
                        it.recycle()
                    }
                }
            }
            return JsonObject2().apply {
                put("index", index)
                put("filename", file.name)
                put("uri", file.absolutePath)
                // "size" is the cached file's length and "originSize" is the size the provider
                // reports. For a re-encoded HEIC image the two differ.
                put("size", file.length())
                put("originSize", originSize)
                AppLog.debug(TAG, "file info: $this")
            }
        } catch (e: Exception) {
            // Any failure gives null, and the caller skips that item.
            e.printStackTrace()
        }
        return null
    }

    override fun handleCall(call: JsonObject2?) {
        try {
            mActivity = this.activity!!
            val param = call!!.getJsonObject("param")
            if (param.has("callback")) this.callback = param.getString("callback")
            if (param.has("type_list")) typeList = param.getJsonArray("type_list")
            if (param.has("max_count")) maxCount = param.getInt("max_count")

            // A max_count below 1 returns without launching the picker, so the callback never
            // fires.
            if (maxCount < 1) return
            // This puts "image" into the typeList kept on the instance.
            if (typeList.length() < 1) typeList.put("image")
            var i = 0
            var type: String
            var isImage = false
            var isVideo = false
            // Entries other than "image" and "video" are ignored.
            while (i < typeList.length()) {
                type = typeList.getString(i)
                if (type == "image") isImage = true
                else if (type == "video") isVideo = true
                i++
            }

            var requestType: String

            if (isImage) {
                if (isVideo) {
                    requestType = "*/*"
                } else {
                    requestType = "image/*"
                }
            } else if (isVideo) {
                requestType = "video/*"
            } else {
                requestType = "image/*"
            }
            val intent = Intent(mActivity, PhotoPickerProxyActivity::class.java)
                .putExtra("maxCount", maxCount)
                .putExtra("mimeType", requestType)
            this.launchIntent(intent, PHOTO_PICKER_CODE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.handleActivityResult(requestCode, resultCode, intent)
        // A different request code, a cancelled pick or a null intent sends no callback at all.
        if (requestCode == PHOTO_PICKER_CODE && resultCode == Activity.RESULT_OK && intent != null) {
            val images = JsonArray()

            // 单图
            intent.data?.takeIf { intent.clipData == null }?.let {
                // A single pick is read from data only when clipData is null, so it is never added
                // twice, and it gets index 0.
                val result = copyMediaToCache(it, 0)
                result?.let { images.put(it) }
            }

            // 多图
            intent.clipData?.let {
                // Each index is the item's position in the clip, so items that fail leave gaps in
                // the index values.
                for (i in 0 until it.itemCount) {
                    val uri = it.getItemAt(i).uri!!
                    val result = copyMediaToCache(uri, i)
                    result?.let { images.put(it) }
                }
            }

            AppLog.debug(TAG, "result images: $images")
            // "result" is true even when every copy failed and images is empty.
            resultData.put("result", true)
            resultData.put("images", images)
            listener!!.execute("callback", this.callback, resultData)
        }
    }
}
