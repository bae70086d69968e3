/*
 * Log text supplier for a finished file write. File.length() gives 0 for a file that does not
 * exist.
 */
package app.replay

import java.io.File

internal class FileWriteLog(
  private val file: File
) : Function0<String> {
  override fun invoke(): String {
    // Path and size are read when invoked, so they reflect the file at that moment.
    return "Wrote to file: ${file.path} size=${file.length()}"
  }
}
