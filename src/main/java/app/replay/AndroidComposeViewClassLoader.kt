/*
 * Resolves the Compose view class by name at runtime, returning null whenever loading throws, so
 * callers can run without Compose.
 */
package app.replay

/** Load androidx.compose.ui.platform.AndroidComposeView's class. */
object AndroidComposeViewClassLoader : () -> Class<*>? {
    override operator fun invoke(): Class<*>? = try {
        Class.forName("androidx.compose.ui.platform.AndroidComposeView")
    } catch (_: Throwable) {
        null
    }
}
