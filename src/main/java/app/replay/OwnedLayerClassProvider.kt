/*
 * Loads the Compose OwnedLayer class by name, yielding null when loading throws.
 */
package app.replay


internal object OwnedLayerClassProvider : () -> Class<*>? {

    override fun invoke(): Class<*>? = try {
        Class.forName("androidx.compose.ui.node.OwnedLayer")
    } catch (e: Throwable) {
        null
    }
}
