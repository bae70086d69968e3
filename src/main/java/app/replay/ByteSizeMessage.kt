/*
 * Log text supplier reporting a serialized event's size in bytes.
 */
package app.replay

internal class ByteSizeMessage(private val bytes: Long) : () -> String {
    override fun invoke(): String = "Serialized event size: $bytes bytes"
}
