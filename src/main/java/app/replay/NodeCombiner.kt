/*
 * Pairs a node with those children that are HierarchyNodes; nulls and values of other types are
 * dropped.
 */
package app.replay

internal object NodeCombiner {
    fun combine(node: SnapshotNode, children: List<Any?>): Pair<SnapshotNode?, List<HierarchyNode>> =
        node to children.filterIsInstance<HierarchyNode>()
}
