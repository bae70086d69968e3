/*
 * Checks that readWithVersion always returns the version read from the stream but returns the
 * message only when that version is compatible.
 */
package app.version

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

class StreamReaderTest {
    /**
     * Writes a big-endian int count and one int per component, then the message. For app that is
     * 0x0A, 3 and three char codes, and for version 9 bytes more, so the outer field is 0x0A, 14
     * and those 14 bytes.
     */
    private fun stream(vararg version: Int): ByteArrayInputStream {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply { writeInt(version.size); version.forEach { writeInt(it) } }
        // A PackageFragment in protobuf wire form: field 1 (strings) holds a StringTable, whose field 1
        // repeats once per string.
        val table = listOf("app", "version").flatMap { listOf(0x0A, it.length) + it.map(Char::code) }
        (listOf(0x0A, table.size) + table).forEach(bytes::write)
        return ByteArrayInputStream(bytes.toByteArray())
    }

    @Test
    fun readsTheMessageOnlyAfterACompatibleVersion() {
        val (message, version) = stream(1, 0, 7).readWithVersion()
        assertEquals(listOf(1, 0, 7), version.toArray().toList())
        assertNotNull(message)
        assertEquals(listOf("app", "version"), message!!.strings.stringList)

        val (newer, newerVersion) = stream(1, 1, 0).readWithVersion()
        assertEquals(listOf(1, 1, 0), newerVersion.toArray().toList())
        assertNull(newer)
    }
}
