/*
 * Binary version with a reader for its header, which is a big-endian int count followed by that
 * many int numbers.
 */
package app.version

import kotlin.reflect.jvm.internal.impl.metadata.deserialization.BinaryVersion
import java.io.DataInputStream
import java.io.InputStream

class Version(vararg numbers: Int) : BinaryVersion(*numbers) {
    companion object {
        @JvmField
        val INSTANCE = Version(1, 0, 7)

        @JvmField
        val INVALID_VERSION = Version()

        // Reads a count followed by that many version numbers.
        fun read(stream: InputStream): Version {
            val input = DataInputStream(stream)
            // A count of 0 or below gives an empty range, which yields a version with no numbers.
            return Version(
                *(1..input.readInt())
                    .map { input.readInt() }
                    .toIntArray()
            )
        }
    }

    /**
     * Compares against INSTANCE using BinaryVersion's compatibility rule.
     */
    val isCompatible get() = this.isCompatibleTo(INSTANCE)
}
