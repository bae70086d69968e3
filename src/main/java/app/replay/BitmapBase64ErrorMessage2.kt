/*
 * Returns a fixed log message for failing to get a bitmap's base64.
 */
package app.replay

object BitmapBase64ErrorMessage2 : Function0<Any?> {
    override fun invoke(): Any {
        return "Error getting base64 for bitmap rendering"
    }
}
