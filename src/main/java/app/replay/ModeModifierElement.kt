package app.replay

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ModifierNodeElement

// Carries a mode marker in the modifier chain; its node does no work of its own
internal class ModeModifierElement(val mode: String): ModifierNodeElement<Modifier.Node>() {
    override fun create(): Modifier.Node = object : Modifier.Node() {}

    /**
     * The node holds no state, so there is nothing to update.
     */
    override fun update(node: Modifier.Node) {}

    /**
     * Equality and hashCode depend only on mode, so elements with the same mode compare equal.
     */
    override fun equals(other: Any?): Boolean = other is ModeModifierElement && other.mode == mode

    override fun hashCode(): Int = mode.hashCode()
}
