package app.replay

import android.graphics.Bitmap
import android.util.LruCache

@Suppress("NewApi")
class BitmapLruCache(
    private val pool: BitmapPool,
    maxSize: Int,
) : LruCache<Bitmap, Bitmap>(maxSize) {
    /**
     * Bitmap byte counts are the size unit, so maxSize is a byte budget.
     */
    override fun sizeOf(key: Bitmap, value: Bitmap): Int {
        return value.byteCount
    }

    /**
     * Drops the bitmap from the bitmapsBySize index
     * when it leaves the cache without a replacement.
     **/
    override fun entryRemoved(
        evicted: Boolean,
        key: Bitmap,
        oldValue: Bitmap,
        newValue: Bitmap?
    ) {
        if (newValue == null) {
            // The key must match the pool's "width-height" format, for example "100-200".
            val cacheKey = "${key.width}-${key.height}"
            pool.bitmapsBySize[cacheKey]?.remove(key)
        }
    }
}
