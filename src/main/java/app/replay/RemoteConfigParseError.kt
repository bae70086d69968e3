/*
 * Lazily builds the log text for stored remote config JSON that failed to parse.
 */
package app.replay

import com.google.gson.JsonSyntaxException

internal class RemoteConfigParseError(val exception: JsonSyntaxException) : () -> Any {

    override fun invoke(): Any = "Error parsing remote config from storage: ${exception.message}"
}
