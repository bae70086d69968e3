/*
 * Wraps a target canvas. State, clip, transform and shape calls pass straight through. Bitmap
 * draws become light grey rectangles over the destination area. Every text draw is rerouted to one
 * char-array overload that replaces each character with '*'. Because positions, clips and
 * transforms reach the target unchanged, the masked output keeps the layout of the original
 * drawing. Canvas methods not overridden here act on this object's own Canvas, not on the target.
 */
package app.replay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

/**
 * Records into the given canvas with text replaced by "*" and images replaced by grey boxes.
 */
internal class MaskingCanvas(val canvas: Canvas) : Canvas() {
    /**
     * One paint serves every box, and the caller's paint is ignored for bitmaps. A new Paint fills
     * by default, so the boxes are solid.
     */
    private val boxPaint = Paint().apply { color = Color.LTGRAY }

    /**
     * Size and save-stack queries report the target's values, so code that measures or restores
     * against this canvas sees the target's real state.
     */
    override fun getWidth(): Int = canvas.width
    override fun getHeight(): Int = canvas.height
    override fun save(): Int = canvas.save()
    override fun restore() = canvas.restore()
    override fun restoreToCount(saveCount: Int) = canvas.restoreToCount(saveCount)
    override fun getSaveCount(): Int = canvas.saveCount
    /**
     * Layers are created on the target, so later draws, masked ones included, composite through
     * them as they would in the original.
     */
    override fun saveLayer(bounds: RectF?, paint: Paint?): Int = canvas.saveLayer(bounds, paint)
    override fun saveLayer(left: Float, top: Float, right: Float, bottom: Float, paint: Paint?): Int = canvas.saveLayer(left, top, right, bottom, paint)
    override fun saveLayerAlpha(bounds: RectF?, alpha: Int): Int = canvas.saveLayerAlpha(bounds, alpha)
    override fun saveLayerAlpha(left: Float, top: Float, right: Float, bottom: Float, alpha: Int): Int =
        canvas.saveLayerAlpha(left, top, right, bottom, alpha)
    /**
     * Clips, transforms and shapes are forwarded unchanged; only bitmaps and text are altered.
     */
    override fun clipPath(path: android.graphics.Path): Boolean = canvas.clipPath(path)
    override fun translate(dx: Float, dy: Float) = canvas.translate(dx, dy)
    override fun scale(sx: Float, sy: Float) = canvas.scale(sx, sy)
    override fun rotate(degrees: Float) = canvas.rotate(degrees)
    override fun concat(matrix: android.graphics.Matrix?) = canvas.concat(matrix)
    override fun clipRect(left: Float, top: Float, right: Float, bottom: Float): Boolean = canvas.clipRect(left, top, right, bottom)
    override fun clipRect(left: Int, top: Int, right: Int, bottom: Int): Boolean = canvas.clipRect(left, top, right, bottom)
    override fun clipRect(rect: Rect): Boolean = canvas.clipRect(rect)
    override fun clipRect(rect: RectF): Boolean = canvas.clipRect(rect)
    override fun getClipBounds(bounds: Rect): Boolean = canvas.getClipBounds(bounds)
    override fun drawColor(color: Int) = canvas.drawColor(color)
    override fun drawPaint(paint: Paint) = canvas.drawPaint(paint)
    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) = canvas.drawRect(left, top, right, bottom, paint)
    override fun drawRect(rect: RectF, paint: Paint) = canvas.drawRect(rect, paint)
    override fun drawRect(r: Rect, paint: Paint) = canvas.drawRect(r, paint)
    override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint) =
        canvas.drawRoundRect(left, top, right, bottom, rx, ry, paint)
    override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) = canvas.drawLine(startX, startY, stopX, stopY, paint)
    override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) = canvas.drawCircle(cx, cy, radius, paint)
    override fun drawPath(path: android.graphics.Path, paint: Paint) = canvas.drawPath(path, paint)

    /**
     * The box covers the bitmap's own size from the given top-left corner. A 100x40 bitmap at (10,
     * 20) becomes a grey rectangle from (10, 20) to (110, 60).
     */
    override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) =
        canvas.drawRect(left, top, left + bitmap.width, top + bitmap.height, boxPaint)
    /**
     * The source rectangle is ignored; the box fills the destination rectangle exactly.
     */
    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) = canvas.drawRect(dst, boxPaint)
    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) = canvas.drawRect(dst, boxPaint)

    /**
     * Copies only the count chars starting at index, masks them, and draws the masked array from
     * offset 0. For "Hello" with index 1 and count 3, the target draws "***" at (x, y) with the
     * caller's paint.
     */
    override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) =
        canvas.drawText(TextUtils.maskChars(text.copyOfRange(index, index + count)), 0, count, x, y, paint)
    /**
     * The String and CharSequence overloads convert to a char array and turn an end bound into a
     * count, so all text funnels into the masking overload above. start 2 and end 5 pass count 3.
     */
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) = drawText(text.toCharArray(), 0, text.length, x, y, paint)
    override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
        drawText(text.toCharArray(), start, end - start, x, y, paint)
    override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
        drawText(text.toString().toCharArray(), start, end - start, x, y, paint)
    /**
     * Text runs draw only the visible slice through the masking path; the context range and isRtl
     * are not forwarded.
     */
    override fun drawTextRun(text: CharArray, index: Int, count: Int, contextIndex: Int, contextCount: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) =
        drawText(text, index, count, x, y, paint)
    override fun drawTextRun(text: CharSequence, start: Int, end: Int, contextStart: Int, contextEnd: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) =
        drawText(text, start, end, x, y, paint)
}
