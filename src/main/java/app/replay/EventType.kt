/*
 * rrweb event type codes; code() returns the same number as value.
 */
package app.replay

/** rrweb event types. */
enum class EventType(val value: Int) {
    DomContentLoaded(0), Load(1), FullSnapshot(2), IncrementalSnapshot(3), Meta(4), Custom(5), Plugin(6);

    fun code(): Int = value
}
