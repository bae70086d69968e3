/*
 * Lazily supplies the log text for failing to base64-encode a bitmap.
 */
package app.replay

internal object BitmapBase64ErrorMessage : () -> Any {
    override fun invoke(): Any = "Error getting base64 for bitmap rendering"
}
