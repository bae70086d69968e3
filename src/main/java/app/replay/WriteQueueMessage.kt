/*
 * A queued write: a message type plus data, which may be null.
 */
package app.replay

internal data class WriteQueueMessage(
    val type: MessageType,
    val data: MessageData?,
)
