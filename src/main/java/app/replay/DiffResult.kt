/*
 * Result of comparing two snapshots: added nodes, removed nodes, and moved nodes given as pairs.
 */
package app.replay

internal data class DiffResult(
    val added: List<SnapshotNode>,
    val removed: List<SnapshotNode>,
    val moved: List<Pair<SnapshotNode, SnapshotNode>>,
)
