/*
 * Lazily builds the log text naming a storage key whose data was not found.
 */
package app.replay

internal class StoredDataMissingMessage(val key: String) : () -> Any {
    override fun invoke(): Any = "Unable to locate stored data for $key"
}
