/*
 * Exception subclass carrying only a message, with no cause.
 */
package app.replay

class SnapshotException(message: String) : Exception(message)
