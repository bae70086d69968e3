/*
 * Reuses bitmaps by exact width and height. Both methods synchronize on the pool, so the size map
 * and the cache stay consistent across threads.
 */
package app.replay

import android.graphics.Bitmap
import java.util.LinkedHashMap
import java.util.LinkedHashSet

class BitmapPool(capacity: Int) {
    val pool = BitmapLruCache(this, capacity)
    val bitmapsBySize = LinkedHashMap<String, LinkedHashSet<Bitmap>>()

    @Synchronized
    fun obtain(width: Int, height: Int): Bitmap {
        // A 100 by 200 request uses the key "100-200", the same key that recycle builds from a
        // bitmap's dimensions.
        val key = "$width-$height"
        val set = bitmapsBySize.getOrPut(key) { LinkedHashSet() }
        // Takes the earliest recycled bitmap of that size and removes it, so one bitmap is never
        // handed out twice.
        val bitmap = set.iterator().let { if (it.hasNext()) it.next() else null }
        if (bitmap != null) set.remove(bitmap)
        return bitmap ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    }

    @Synchronized
    fun recycle(bitmap: Bitmap) {
        val key = "${bitmap.width}-${bitmap.height}"
        // The bitmap goes into both the cache and the size map, so obtain can find it again.
        pool.put(bitmap, bitmap)
        bitmapsBySize.getOrPut(key) { LinkedHashSet() }.add(bitmap)
    }
}
