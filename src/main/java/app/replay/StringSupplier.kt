/*
 * Supplier that always returns the string it was constructed with.
 */
package app.replay

internal class StringSupplier(val value: String) : Function0<String> {
  override fun invoke(): String {
    return value
  }
}
