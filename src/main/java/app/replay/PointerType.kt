/*
 * rrweb pointer type codes; code() returns value.
 */
package app.replay

/** rrweb pointer types. */
enum class PointerType(val value: Int) {
    Mouse(0), Pen(1), Touch(2);

    fun code(): Int = value
}
