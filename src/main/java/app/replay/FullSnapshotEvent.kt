/*
 * Message of the full-snapshot event type whose data wraps the node in a document node and sets
 * the initial offset to left 0, top 0.
 */
package app.replay

internal class FullSnapshotEvent(
  node: Any,
  timestamp: Long,
  sequence: Long,
  documentId: Int
) : MessageData(
  type = EventType.FullSnapshot.value,
  timestamp = timestamp,
  data = mapOf(
    "node" to DocumentNode(documentId, listOf(node)),
    "initialOffset" to mapOf("left" to 0, "top" to 0)
  ),
  sequence = sequence
)
