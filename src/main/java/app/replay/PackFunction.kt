package app.replay

/** Bound reference to [EventPacker.pack]. */
class PackFunction(private val packer: EventPacker) : (MessageData) -> String {
    /**
     * Forwards each message to the packer, returning its string.
     */
    override fun invoke(p0: MessageData): String = packer.pack(p0)
}
