/*
 * Resolves the Compose NodeChain class by name, or null when loading it fails.
 */
package app.replay

/** Load androidx.compose.ui.node.NodeChain. */
object NodeChainClassLoader : () -> Class<*>? {
    override operator fun invoke(): Class<*>? = try {
        Class.forName("androidx.compose.ui.node.NodeChain")
    } catch (_: Throwable) {
        null
    }
}
