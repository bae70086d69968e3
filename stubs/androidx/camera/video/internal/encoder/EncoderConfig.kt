// Stand-in for CameraX video's encoder config types (androidx.camera:camera-video, not served here):
// only the members that video/CodecUtil uses.
package androidx.camera.video.internal.encoder

/** What an encoder is asked for; CodecUtil needs only its MIME type. */
interface EncoderConfig {
    val mimeType: String
}

/** Thrown when no encoder can be made for a config. */
class InvalidConfigException(cause: Throwable) : Exception(cause)
