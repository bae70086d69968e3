/*
 * Wraps an Android View together with its optional parent snapshot node as a hierarchy node.
 */
package app.replay

import android.view.View

internal class ViewNode(
    val view: View,
    val parent: SnapshotNode?,
) : HierarchyNode {

}
