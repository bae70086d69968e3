/*
 * rrweb source codes. code() and typeId() both return value, so either can be used.
 */
package app.replay

/** rrweb incremental snapshot sources. */
enum class InteractionType(val value: Int) {
    Mutation(0), MouseMove(1), MouseInteraction(2), Scroll(3), ViewportResize(4), Input(5), TouchMove(6);

    fun code(): Int = value
    fun typeId(): Int = value
}
