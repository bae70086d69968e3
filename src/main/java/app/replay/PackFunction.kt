/*
 * Adapts an EventSerializer into a plain function from a MessageData to a string.
 */
package app.replay

/** Bound reference to [EventSerializer.serialize]. */
internal class PackFunction(private val packer: EventSerializer) : (MessageData) -> String {
    override fun invoke(p0: MessageData): String = packer.serialize(p0)
}
