/*
 * Serializes an event to JSON with a "v" field set to "v1", deflates the UTF-8 bytes, and returns
 * them as a quoted JSON string.
 */
package app.replay

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.zip.Deflater

internal class EventSerializer {
    val gson = Gson()

    fun serialize(event: MessageData): String {
        val json = JsonParser.parseString(gson.toJson(event)).asJsonObject
        json.addProperty("v", "v1")
        val data = json.toString().toByteArray(Charset.forName("UTF-8"))
        val buffer = ByteArray(data.size * 4)
        val deflater = Deflater()
        deflater.setInput(data)
        deflater.finish()
        val deflateSize = deflater.deflate(buffer)
        val compressedBytes = buffer.copyOfRange(0, deflateSize)
        // use iso encoding to convert back to string
        val compressed = compressedBytes.toString(StandardCharsets.ISO_8859_1)
        // ISO-8859-1 maps each byte to exactly one character, so the compressed bytes stay
        // recoverable; toJson then quotes and escapes that string.
        return gson.toJson(compressed)
    }
}
