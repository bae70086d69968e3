package app.replay

import java.io.File
import kotlin.jvm.internal.Ref

internal class FileWriteLogger(
  private val fileRef: File
) : Function0<String> {
  override fun invoke(): String {
    // Path and size are read when invoked, so they reflect the file at that moment.
    return "Wrote to file: ${fileRef.path} size=${fileRef.length()}"
  }
}
