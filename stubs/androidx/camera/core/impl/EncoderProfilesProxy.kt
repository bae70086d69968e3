// Stand-in for CameraX core's EncoderProfilesProxy (androidx.camera:camera-core, not served here):
// the members that video/StreamSpecUtil uses.
package androidx.camera.core.impl

/** The video profiles that a camera can record with. */
interface EncoderProfilesProxy {
    val videoProfiles: List<VideoProfileProxy>

    /**
     * Equality is identity here; in CameraX, profiles with equal fields are equal.
     */
    class VideoProfileProxy private constructor(
        val codec: Int, val mediaType: String, val bitrate: Int, val frameRate: Int, val width: Int,
        val height: Int, val profile: Int, val bitDepth: Int, val chromaSubsampling: Int, val hdrFormat: Int,
    ) {
        companion object {
            @JvmStatic
            fun create(
                codec: Int, mediaType: String, bitrate: Int, frameRate: Int, width: Int, height: Int,
                profile: Int, bitDepth: Int, chromaSubsampling: Int, hdrFormat: Int,
            ) = VideoProfileProxy(codec, mediaType, bitrate, frameRate, width, height, profile, bitDepth,
                chromaSubsampling, hdrFormat)
        }
    }
}
