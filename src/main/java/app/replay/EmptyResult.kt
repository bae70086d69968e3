/*
 * Shared result meaning no snapshot node and no children to queue.
 */
package app.replay

internal object EmptyResult {
    val empty: Pair<SnapshotNode?, List<HierarchyNode>> = null to emptyList()
}
