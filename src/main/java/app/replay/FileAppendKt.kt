/*
 * Appends the string's UTF-8 bytes to the end of the file, then closes the stream.
 */
package app.replay

import java.io.File
import java.io.FileOutputStream

internal fun File.appendText(content: String) {
    FileOutputStream(this, true).use {
        it.write(content.toByteArray())
        it.flush()
    }
}
