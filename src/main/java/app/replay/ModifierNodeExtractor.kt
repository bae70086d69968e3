package app.replay

import androidx.compose.ui.Modifier
import java.lang.reflect.Field

object ModifierNodeExtractor : (Modifier.Node) -> Modifier.Node? {
    override operator fun invoke(node: Modifier.Node): Modifier.Node? {
        // A reflection failure, missing field or non-Node value gives null instead of throwing.
        val v = try {
            (ComposeReflectionCache.modifierChildField.value as? Field)?.get(node) as? Modifier.Node
        } catch (_: Throwable) {
            null
        }
        return v
    }
}
