/*
 * Finds the declared kindSet field of Modifier.Node by reflection and makes it accessible; returns
 * null if either step throws.
 */
package app.replay

import androidx.compose.ui.Modifier
import java.lang.reflect.AccessibleObject

internal object KindSetFieldLookup : () -> AccessibleObject? {
    override fun invoke(): AccessibleObject? {
        return Modifier.Node::class.java
            .runCatching { getDeclaredField("kindSet").apply { isAccessible = true } }
            .getOrNull()
    }
}
