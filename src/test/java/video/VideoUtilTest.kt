/*
 * Checks CodecUtil.findCodecInfo against encoders registered with Robolectric's codec list, and
 * StreamSpecUtil's profile choice and resizing against CameraX profile types. The first test
 * registers one encoder for both AVC and HEVC and expects each lookup to find an info listing its
 * type, the second for a repeated type to give back the very same object. The other test builds
 * profiles by hand and checks the scaled, clamped bitrate.
 */
package video

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.util.Range
import android.util.Size
import androidx.camera.core.impl.EncoderProfilesProxy
import androidx.camera.core.impl.EncoderProfilesProxy.VideoProfileProxy
import androidx.camera.video.internal.encoder.EncoderConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class VideoUtilTest {
    private fun config(mime: String) = object : EncoderConfig { override val mimeType = mime }

    @Test
    fun findsAndCachesTheEncoderRegisteredForAMimeType() {
        // Robolectric maps every codec it creates to the first listed info, so one encoder takes both types.
        val types = listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC)
        types.forEach { ShadowMediaCodec.addEncoder(it, ShadowMediaCodec.CodecConfig(64, 64) { _, _ -> }) }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.video").setIsEncoder(true)
            .setCapabilities(*types.map {
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                    .setMediaFormat(MediaFormat.createVideoFormat(it, 640, 480))
                    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
            }.toTypedArray()).build())

        val infos = types.map { CodecUtil.findCodecInfo(config(it)) }
        types.forEachIndexed { i, type -> assertTrue(type in infos[i].supportedTypes) }
        // The second lookup for the same type gives the identical object, so the result is cached.
        assertSame(infos[0], CodecUtil.findCodecInfo(config(types[0])))
    }

    @Test
    fun derivesAProfileForANewSizeWithTheBitrateScaledAndClamped() {
        // Arguments in order: codec, media type, bitrate, frame rate, width, height, profile, bit
        // depth, chroma subsampling, HDR format.
        val hd = VideoProfileProxy.create(2, "video/avc", 8_000_000, 30, 1280, 720, 8, 8, 1, 0)
        val sd = VideoProfileProxy.create(2, "video/avc", 2_000_000, 30, 640, 480, 8, 8, 1, 0)
        val profiles = object : EncoderProfilesProxy { override val videoProfiles = listOf(hd, sd) }
        assertSame(hd, StreamSpecUtil.getFirstConfig(profiles))
        assertNull(StreamSpecUtil.getFirstConfig(object : EncoderProfilesProxy { override val videoProfiles = emptyList<VideoProfileProxy>() }))

        // 640×360 is half of 1280×720 each way, so 8,000,000 × 0.5 × 0.5 = 2,000,000, inside the
        // range; frame rate and bit depth stay 30 and 8.
        val half = StreamSpecUtil.withResolution(hd, Size(640, 360), Range(1, 10_000_000))
        assertEquals(listOf(2_000_000, 640, 360, 30, 8), listOf(half.bitrate, half.width, half.height, half.frameRate, half.bitDepth))
        assertEquals("video/avc", half.mediaType)
        // 1920×1080 is 1.5 times 1280×720 each way: 8,000,000 × 1.5 × 1.5 = 18,000,000, clamped to
        // the range's top, 3,000,000.
        assertEquals(3_000_000, StreamSpecUtil.withResolution(hd, Size(1920, 1080), Range(1, 3_000_000)).bitrate)
    }
}
