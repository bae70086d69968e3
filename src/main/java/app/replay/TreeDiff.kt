/*
 * Compares two sibling lists of snapshot nodes by id using a longest common subsequence. It then
 * recurses into each matched pair to collect added, removed and changed nodes across the whole
 * tree.
 */
package app.replay


internal object TreeDiff {
    fun diff(old: List<SnapshotNode>, new: List<SnapshotNode>): DiffResult {
        val added = mutableListOf<SnapshotNode>()
        val removed = mutableListOf<SnapshotNode>()
        val moved = mutableListOf<Pair<SnapshotNode, SnapshotNode>>()
        val oIds = old.map(SnapshotNode::id)
        val nIds = new.map(SnapshotNode::id)
        // Longest common subsequence lengths of the two id lists
        val lcs = Array(oIds.size + 1) { IntArray(nIds.size + 1) }

        for (i in oIds.indices) {
            for (j in nIds.indices) {
                // Example: old ids [1,2,3] and new ids [1,3,4] give an LCS length of 2, from ids 1
                // and 3.
                lcs[i + 1][j + 1] = if (oIds[i] == nIds[j]) lcs[i][j] + 1 else maxOf(lcs[i][j + 1], lcs[i + 1][j])
            }
        }

        var oi = oIds.size - 1
        var ni = nIds.size - 1

        // Walks back from both list ends. Matched ids whose attributes differ are recorded as
        // moved, and their children are always diffed.
        while (oi >= 0 || ni >= 0) {
            when {
                oi >= 0 && ni >= 0 && oIds[oi] == nIds[ni] -> {
                    val o = old[oi]
                    val n = new[ni]

                    if (o.attributes() != n.attributes()) {
                        moved += o to n
                    }

                    val sub = diff(o.children(), n.children())
                    added += sub.added
                    removed += sub.removed
                    moved += sub.moved

                    oi--
                    ni--
                }

                // Removes the old node when dropping it keeps the longer common subsequence. Ties
                // add the new node instead. A removal lists the whole subtree, but an addition
                // lists only the node itself.
                ni < 0 || (oi >= 0 && lcs[oi + 1][ni] < lcs[oi][ni + 1]) -> {
                    removed += subtree(old[oi])

                    oi--
                }

                else -> {
                    added += new[ni]

                    ni--
                }
            }
        }

        return DiffResult(added, removed, moved)
    }

    /**
     * Breadth-first from the root, so a parent is listed before its descendants.
     */
    private fun subtree(root: SnapshotNode): List<SnapshotNode> {
        val list = mutableListOf<SnapshotNode>()
        val queue = ArrayDeque<SnapshotNode>()

        queue.addLast(root)

        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()

            list += node
            queue += node.children()
        }
        return list
    }
}
