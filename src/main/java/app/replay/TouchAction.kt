/*
 * Touch action codes; code() returns value unchanged.
 */
package app.replay

/** rrweb mouse interaction types used for touches. */
enum class TouchAction(val value: Int) {
    TouchStart(7), TouchEnd(9), TouchCancel(10);

    fun code(): Int = value
}
