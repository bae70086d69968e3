/*
 * Lazily builds the log text for a diagnostics serialization failure, including the error.
 */
package app.replay

internal class DiagnosticsSerializeError(val error: Throwable) : () -> Any {

    override fun invoke(): Any = "Error serializing diagnostics: $error"
}
