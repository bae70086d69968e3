/*
 * A Function0 message: its text, from the events' size and the response's bytesSent, is built only
 * when invoked.
 */
package app.replay

internal class UploadResultLog(
  private val events: List<Any>,
  private val uploadResult: HttpResponse
) : Function0<String> {
  override fun invoke(): String {
    // Reports the event count and byte total for one upload.
    return "Uploaded ${events.size} rrweb events, ${uploadResult.bytesSent} bytes uploaded."
  }
}
