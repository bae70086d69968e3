/*
 * Plain mutable maps with no locking; the inner LinkedHashMap keeps node ids in insertion order.
 */
package app.replay

/** Compose node data per root view id, then per node id. */
internal class NodeCache {
    val nodes = HashMap<Int, LinkedHashMap<Int, ComposeNodeData>>()
}
