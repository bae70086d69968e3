/*
 * Snapshots one view at reduced scale when constructed and encodes the snapshot on demand. When
 * both scaled sides are positive, the constructor records a Picture or, for texture and surface
 * views on API 24 and above, starts an asynchronous PixelCopy into a pooled bitmap. capture
 * encodes that source once, caches the string, returns any held bitmap to the pool and drops both
 * sources, so later calls only return the cached string or null.
 */
package app.replay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Picture
import android.graphics.PorterDuff
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.RequiresApi
import kotlin.math.max
import kotlin.time.measureTime

internal class ViewScreenshot (
    view: View,
    logger: SessionReplayLogger,
    bitmapPool: BitmapPool,
    private val isMasked: Boolean,
    val capturedAtMillis: Long,
) : ImageProvider {
    /**
     * Recorded drawing awaiting capture; dropped by capture whether or not encoding succeeds.
     */
    private var picture: Picture? = null
    private var bitmap: Bitmap? = null
    /**
     * Encoded result of the first successful capture; once set, capture skips drawing and
     * encoding.
     */
    private var bitmapHash: String? = null
    private val width = view.width
    private val height = view.height
    internal val scale = scaleForView(view)
    /**
     * Truncates: a 101 px plain view at 0.5 gives 50; a 3 px group at 0.25 gives 0, which skips
     * drawing.
     */
    internal val scaledWidth = (view.width * scale).toInt()
    internal val scaledHeight = (view.height * scale).toInt()
    var viewType: ViewType? = null
        private set
    var maxAgeMillis: Long = 1000
        private set

    init {
        if (scaledWidth > 0 && scaledHeight > 0) {
            drawView(view, bitmapPool, logger)
        }
    }

    override fun capture(viewCache: ViewMaskCache, logger: SessionReplayLogger): String? {
        try {
            // Only the first call with a source does work: a PixelCopy bitmap is used as is,
            // otherwise the picture is replayed into a pooled bitmap of the scaled size.
            if (bitmapHash == null && (bitmap != null || picture != null)) {
                val bitmap = this.bitmap ?: viewCache.bitmapPool.value.obtain(
                    scaledWidth,
                    scaledHeight,
                ).also { bitmap ->
                    picture?.draw(Canvas(bitmap))
                }
                bitmapHash = BitmapEncoder.bitmapToBase64(bitmap)
                // Wipes the pixels so the bitmap goes back to the pool blank.
                Canvas(bitmap).drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                this.bitmap = bitmap
            }
        } catch (t: Throwable) {
            // Logged, not thrown; with the sources dropped below, this and later calls return
            // null.
            logger.logException(t, BitmapBase64ErrorMessage2)
        } finally {
            bitmap?.let { viewCache.bitmapPool.value.recycle(it) }
            bitmap = null
            picture = null
        }


        return bitmapHash
    }

    /**
     * Logic for determining the scaling factor to apply to a view.
     */
    private fun scaleForView(view: View): Float {
        // TextureView, SurfaceView, ImageView and every ViewGroup get a quarter; other views get
        // half.
        return when (view) {
            is TextureView,
            is SurfaceView,
            is ImageView,
            is ViewGroup,
            -> 0.25f

            else -> 0.5f
        }
    }

    /**
     * The pooled bitmap is stored at once, so capture can find it before the copy finishes; a new
     * handler thread receives the callback, which logs the result and quits that thread.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    private fun copySurfaceView(
        view: SurfaceView,
        bitmapPool: BitmapPool,
        logger: SessionReplayLogger,
    ) {
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            return
        }
        val bitmap = bitmapPool.obtain(
            scaledWidth,
            scaledHeight,
        )
        val thread = HandlerThread("AmpSurfaceScreenshot")
        thread.start()
        val handler = Handler(thread.looper)
        this.bitmap = bitmap
        PixelCopy.request(
            view,
            bitmap,
            { result ->
                if (result == PixelCopy.SUCCESS) {
                    logger.logDebug("Successfully copied surface view to bitmap")
                } else {
                    logger.logMessage(
                        SurfaceCopyFailureMessage(result),
                    )
                }
                thread.quitSafely()
            },
            handler,
        )
    }

    /**
     * Like copySurfaceView, but copies from a Surface wrapped around the view's texture and
     * released in the callback.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    private fun copyTextureView(
        view: TextureView,
        bitmapPool: BitmapPool,
        logger: SessionReplayLogger,
    ) {
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            return
        }
        // A texture that is not yet available gives no bitmap, and capture returns null.
        val surface = Surface(view.surfaceTexture ?: return)
        val bitmap = bitmapPool.obtain(
            scaledWidth,
            scaledHeight,
        )
        val thread = HandlerThread("AmpTextureScreenshot")
        thread.start()
        val handler = Handler(thread.looper)
        this.bitmap = bitmap
        PixelCopy.request(
            surface,
            bitmap,
            { result ->
                surface.release()
                if (result == PixelCopy.SUCCESS) {
                    logger.logDebug("Successfully copied texture view to bitmap")
                } else {
                    logger.logError("Failed to copy texture view to bitmap: $result")
                }
                thread.quitSafely()
            },
            handler,
        )
    }

    /**
     * Branch order matters: a masked ViewGroup records only its background, unmasked, and a masked
     * TextureView or SurfaceView is drawn through MaskingCanvas instead of being pixel-copied.
     */
    private fun drawView(
        view: View,
        bitmapPool: BitmapPool,
        logger: SessionReplayLogger,
    ) {
        when {
            view is ViewGroup -> {
                viewType = ViewType.VIEW_GROUP
                val background = view.background
                // A group without a background records nothing, so capture returns null for it.
                if (background != null) {
                    val timeElapsed =
                        measureTime {
                            val p = Picture()
                            val pictureCanvas = p.beginRecording(scaledWidth, scaledHeight)
                            pictureCanvas.scale(scale, scale)
                            background.draw(pictureCanvas)
                            p.endRecording()
                            picture = p
                        }
                    val seconds = timeElapsed.inWholeSeconds
                    // Equals the larger of 1000 and whole seconds times 1000: 400 ms gives 0,
                    // raised to 1000; 3.7 s gives 3000.
                    maxAgeMillis = (seconds * 1000).coerceIn(1000, max(seconds, 1000) * 1000)
                }
            }

            isMasked -> {
                viewType = ViewType.BASIC_VIEW
                val p = Picture()
                // The area is unscaled but the canvas is scaled, so the drawing lands in the
                // top-left scaled region that capture's bitmap holds.
                val recordingCanvas = p.beginRecording(width, height)
                val maskingCanvas = MaskingCanvas(recordingCanvas)
                maskingCanvas.canvas.scale(scale, scale)
                view.draw(maskingCanvas)
                p.endRecording()
                picture = p
            }

            view is TextureView -> {
                viewType = ViewType.TEXTURE_VIEW
                // Below API 24 nothing is copied, so capture returns null for these views.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    copyTextureView(view, bitmapPool, logger)
                }
            }

            view is SurfaceView -> {
                viewType = ViewType.SURFACE_VIEW
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    copySurfaceView(view, bitmapPool, logger)
                }
            }

            else -> {
                viewType = ViewType.BASIC_VIEW
                val p = Picture()
                val pictureCanvas = p.beginRecording(width, height)
                pictureCanvas.scale(scale, scale)
                view.draw(pictureCanvas)
                p.endRecording()
                picture = p
            }
        }
    }
}
