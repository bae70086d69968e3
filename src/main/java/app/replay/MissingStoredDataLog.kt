/*
 * Lazy log message naming a key whose stored data was not found.
 */
package app.replay

class MissingStoredDataLog(val key: String) : () -> Any? {
    override fun invoke(): String {
        return "Unable to locate stored data for $key"
    }
}
