/*
 * Resolves this Compose node class by name, giving null instead of propagating any loading
 * failure.
 */
package app.replay

/** Load androidx.compose.ui.node.BackwardsCompatNode. */
object BackwardsCompatNodeClassLoader : () -> Class<*>? {
    override operator fun invoke(): Class<*>? = try {
        Class.forName("androidx.compose.ui.node.BackwardsCompatNode")
    } catch (_: Throwable) {
        null
    }
}
