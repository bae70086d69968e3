/*
 * A null result is stored as is, which leaves SnapshotNode.backgroundImage null.
 */
package app.replay

/** Renders a captured node to base64 image data. */
internal interface ImageProvider {
    fun capture(viewCache: ViewMaskCache, logger: SessionReplayLogger): String?
}
