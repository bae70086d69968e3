/*
 * Meta message whose data map carries the href, width and height, with timestamp and sequence.
 */
package app.replay

internal class MetaEvent(width: Int, height: Int, timestamp: Long, href: String, sequence: Long) : MessageData(
    type = EventType.Meta.value,
    timestamp = timestamp,
    data = mapOf(
        "href" to href,
        "width" to width,
        "height" to height,
    ),
    sequence = sequence
)
