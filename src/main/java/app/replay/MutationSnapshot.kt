/*
 * Wraps a mutation payload as an incremental snapshot message, with its timestamp and sequence.
 */
package app.replay

internal class MutationSnapshot(
    mutationData: MutationPayload,
    timestamp: Long,
    sequence: Long
) : MessageData(EventType.IncrementalSnapshot.code(), timestamp, mutationData, sequence)
