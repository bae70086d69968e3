/*
 * Reads a Modifier.Node's child through a cached reflective field. It gives null if the field is
 * missing, the value is not a node, or the read throws.
 */
package app.replay

import androidx.compose.ui.Modifier

object ModifierNodeExtractor : (Modifier.Node) -> Modifier.Node? {
    override operator fun invoke(node: Modifier.Node): Modifier.Node? {
        return try {
            ComposeReflectionCache.modifierChildField.value?.get(node) as? Modifier.Node
        } catch (_: Throwable) {
            null
        }
    }
}
