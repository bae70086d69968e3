/*
 * Wraps touch-move data as an incremental snapshot message, with its timestamp and sequence.
 */
package app.replay

internal class MouseInteractionSnapshot(
    mouseInteractionData: TouchMoveData,
    timestamp: Long,
    sequence: Long
) : MessageData(EventType.IncrementalSnapshot.code(), timestamp, mouseInteractionData, sequence)
