/*
 * Per-node image provider and duration. Both are JVM-transient, so Gson leaves them out by
 * default.
 */
package app.replay

internal data class TransientProps(
    @Transient var bitmapRendering: ImageProvider? = null,
    @Transient val duration: Long = 0L
)
