/*
 * Log text supplier holding the parse exception. A null exception message appears as the text
 * "null".
 */
package app.replay

import com.google.gson.JsonSyntaxException

internal class RemoteConfigParseErrorLog(
  val exception: JsonSyntaxException
) : Function0<String> {
  override fun invoke(): String {
    // Reports malformed remote config JSON using the parser's message.
    return "Error parsing remote config: ${exception.message}"
  }
}
