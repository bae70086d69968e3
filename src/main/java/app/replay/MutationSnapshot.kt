package app.replay

/**
 * Shares the incremental snapshot event type; the payload marks mutations.
 */
class MutationSnapshot(
    mutationData: MutationPayload,
    timestamp: Long,
    offset: Long
) : MessageData(EventType.IncrementalSnapshot.code(), timestamp, mutationData, offset)
