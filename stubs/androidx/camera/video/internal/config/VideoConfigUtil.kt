// Stand-in for CameraX video's VideoConfigUtil (androidx.camera:camera-video, not served here): the
// bitrate scaling that video/StreamSpecUtil uses.
package androidx.camera.video.internal.config

import android.util.Range

object VideoConfigUtil {
    /**
     * Scales the base bitrate by each ratio of actual to base (bit depth, frame rate, width,
     * height) and clamps the result into the range.
     */
    @JvmStatic
    fun scaleAndClampBitrate(
        baseBitrate: Int, actualBitDepth: Int, baseBitDepth: Int, actualFrameRate: Int, baseFrameRate: Int,
        actualWidth: Int, baseWidth: Int, actualHeight: Int, baseHeight: Int, clampedRange: Range<Int>,
    ): Int {
        val scaled = baseBitrate.toDouble() * actualBitDepth / baseBitDepth * actualFrameRate / baseFrameRate *
            actualWidth / baseWidth * actualHeight / baseHeight
        return clampedRange.clamp(scaled.toInt())
    }
}
