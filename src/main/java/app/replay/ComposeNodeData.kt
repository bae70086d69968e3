/*
 * Pairs a node's modifier hash codes with a weakly held children object.
 */
package app.replay

import java.lang.ref.WeakReference

data class ComposeNodeData(
    val modifierHashCodes: List<Int>,
    val childrenRef: WeakReference<Any>,
)
