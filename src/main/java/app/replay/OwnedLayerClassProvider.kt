package app.replay

import androidx.compose.ui.node.OwnedLayer

/**
 * Returns null instead of throwing when the Compose class cannot be loaded.
 */
internal object OwnedLayerClassProvider : () -> Class<OwnedLayer>? {

    override fun invoke(): Class<OwnedLayer>? = try {
        OwnedLayer::class.java
    } catch (e: Throwable) {
        null
    }
}
