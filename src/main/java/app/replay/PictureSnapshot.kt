/*
 * Records a composition's draw modifier nodes into a Picture at construction, scaled to 40
 * percent, and turns it into a base64 image on the first capture call. Capture draws into a pooled
 * software bitmap. On Android Q and later, a picture that needs hardware acceleration goes instead
 * through a RenderNode and HardwareRenderer into an ImageReader. The encoded string is cached in
 * imageData, and the picture is dropped after the first capture attempt. Later captures return
 * only the cached result or null.
 */
package app.replay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.HardwareRenderer
import android.graphics.Picture
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.RenderNode
import android.hardware.HardwareBuffer
import android.media.Image
import android.media.ImageReader
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas as ComposeCanvas
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.node.DrawModifierNode
import com.amplitude.android.sessionreplay.config.MaskLevel
import kotlin.math.max

internal class PictureSnapshot (
    val compositionData: CompositionData,
    drawModifierData: DrawModifierData,
    maskLevel: MaskLevel,
    logger: SessionReplayLogger
): ImageProvider {
    val width = compositionData.width
    val height = compositionData.height

    /**
     * Output size at the 0.4 recording scale. For a 1080 by 2400 composition this gives 432 by
     * 960.
     */
    private val scaledWidth: Int = (width * 0.4f).toInt()
    private val scaledHeight: Int = (height * 0.4f).toInt()

    private var picture: Picture? = null
    private var imageData: String? = null

    init {
        // A side under 3 pixels scales to 0, because 2 times 0.4 truncates to 0. No picture is
        // then recorded, and capture returns null.
        if (scaledWidth > 0 && scaledHeight > 0) {
            val picture = Picture()

            val canvas =
                ComposeCanvas(
                    if (maskLevel == MaskLevel.CONSERVATIVE ) {
                        // Conservative masking wraps the recording canvas in MaskingCanvas; other
                        // levels record onto it unwrapped.
                        MaskingCanvas(picture.beginRecording(width, height))
                    } else {
                        picture.beginRecording(width, height)
                    }
                ).apply {
                    // Recording keeps the full size while drawing is scaled to 0.4, so content
                    // lands in the top-left scaledWidth by scaledHeight region that capture reads.
                    scale(0.4f, 0.4f)
                }
            // The draw scope reports the full unscaled picture size to the nodes.
            val drawParams = DrawParams(compositionData.density, compositionData.layoutDirection, canvas, Size(picture.width.toFloat(), picture.height.toFloat()))
            val drawScope = DrawScopeWrapper(drawParams)
            canvas.translate(-drawModifierData.offset.x, -drawModifierData.offset.y)

            // Each node is drawn between save and restore, so its translate and scale do not carry
            // over to the next node.
            drawModifierData.drawModifierNodes.forEach { (node, layoutCoordinate) ->
                canvas.save()
                val rect = layoutCoordinate.boundsInParent()
                canvas.translate(rect.left, rect.top)
                // Scales by the larger of the bounds-to-composition ratios. A 540 by 600 node in a
                // 1080 by 2400 composition gets max(0.5, 0.25) = 0.5.
                canvas.scale(
                    max(
                        rect.width / width,
                        rect.height / height
                    )
                )

                drawNode(drawScope, node, logger)

                canvas.restore()
            }

            // Recording must end before the picture can be drawn.
            picture.endRecording()
            this.picture = picture
        }
    }

    /**
     * A node that throws an Exception is logged and skipped, so the remaining nodes still record.
     */
    private fun drawNode(drawScope: DrawScopeWrapper, node: DrawModifierNode, logger: SessionReplayLogger) {
        try {
            with(node) { drawScope.draw() }
        } catch (t: Exception) {
            logger.log(ComposeDrawErrorLog(t))
        }
    }

    /**
     * Renders at most once and caches the base64 result. The path depends on API level and on
     * whether the picture needs hardware acceleration.
     */
    override fun capture(viewCache: ViewMaskCache, logger: SessionReplayLogger): String? {
        var bitmap: Bitmap? = null
        try {
            var pictureData: String? = imageData
            val picture = picture

            if (pictureData == null && picture != null) {
                // requiresHardwareAcceleration exists only from Q. Those pictures go through
                // renderToHardwareBuffer, which sets imageData itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && picture.requiresHardwareAcceleration()) {
                    renderToHardwareBuffer(picture)
                } else {
                    // The pooled bitmap goes back to the pool in finally once it is encoded.
                    bitmap = viewCache.bitmapPool.value.obtain(scaledWidth, scaledHeight)
                    val canvas = Canvas(bitmap)
                    picture.draw(canvas)
                    pictureData = BitmapEncoder.bitmapToBase64(bitmap)
                    imageData = pictureData
                    // Clears the pixels before the bitmap returns to the pool, so it does not keep
                    // this image.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                }
            }
        } catch (e: Throwable) {
            logger.error(e, BitmapBase64ErrorMessage)
            // a bitmap from a failed render is not handed back to the pool
            bitmap = null
        } finally {
            if (bitmap != null) {
                viewCache.bitmapPool.value.recycle(bitmap)
            }
            // null as no longer needed
            this.picture = null
        }

        // Null when nothing was recorded or rendering failed. Since the picture is cleared either
        // way, later calls return null too.
        return imageData
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun renderToHardwareBuffer(picture: Picture) {
        // Plays the recorded picture into a RenderNode sized to the scaled output.
        val renderNode = RenderNode(compositionData.nodeName).apply {
            setPosition(0, 0, scaledWidth, scaledHeight)
            beginRecording().drawPicture(picture)
            endRecording()
        }

        var imageReader: ImageReader? = null
        var renderer: HardwareRenderer? = null
        var image: Image? = null
        var hardwareBuffer: HardwareBuffer? = null
        try {
            // Single-image RGBA reader whose surface receives the GPU render. The usage flags let
            // its buffer be a render target and be sampled.
            imageReader = ImageReader.newInstance(
                scaledWidth, scaledHeight, PixelFormat.RGBA_8888, 1,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT
            )

            renderer = HardwareRenderer().apply {
                setSurface(imageReader.surface)
                setContentRoot(renderNode)
                // Waiting for present ensures the frame reaches the reader before
                // acquireNextImage.
                createRenderRequest()
                    .setWaitForPresent(true)
                    .syncAndDraw()
            }

            // A missing image, buffer or bitmap throws; capture catches and logs it, leaving
            // imageData null.
            image = imageReader.acquireNextImage() ?: throw RuntimeException("No Image")
            hardwareBuffer = image.hardwareBuffer ?: throw RuntimeException("No HardwareBuffer")

            val bitmap = Bitmap.wrapHardwareBuffer(hardwareBuffer, null) ?: throw RuntimeException("Create Bitmap Failed")
            imageData = BitmapEncoder.bitmapToBase64(bitmap)
        } finally {
            // Releases in reverse order of acquisition, after the wrapped bitmap has already been
            // encoded.
            hardwareBuffer?.close()
            image?.close()
            renderer?.destroy()
            imageReader?.close()
            renderNode.discardDisplayList()
        }
    }
}
