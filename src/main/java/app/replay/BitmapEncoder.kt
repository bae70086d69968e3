/*
 * Turns a bitmap into Base64 text of its WebP bytes, compressed at quality 50, or returns null for
 * a recycled bitmap.
 */
package app.replay

import android.graphics.Bitmap
import android.os.Build
import android.util.Base64
import java.io.ByteArrayOutputStream

internal object BitmapEncoder {
  fun bitmapToBase64(bitmap: Bitmap): String? {
    if (bitmap.isRecycled) return null
    return ByteArrayOutputStream(bitmap.allocationByteCount).use {
      @Suppress("DEPRECATION")
      val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Bitmap.CompressFormat.WEBP_LOSSY
      } else {
        Bitmap.CompressFormat.WEBP
      }
      bitmap.compress(format, 50, it)
      Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
    }
  }
}
