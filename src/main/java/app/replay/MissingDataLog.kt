/*
 * Log text supplier. The key is fixed at construction and inserted verbatim.
 */
package app.replay

internal class MissingDataLog(val storageKey: String) : Function0<String> {
  override fun invoke(): String {
    // Message for a storage key that has no stored data.
    return "Unable to locate stored data for $storageKey"
  }
}
