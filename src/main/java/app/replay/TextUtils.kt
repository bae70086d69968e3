/*
 * Text helpers for byte sizing and for masking.
 */
package app.replay

object TextUtils {
    fun utf8Length(s: String): Long {
        // Returns -1 when encoding fails.
        return try {
            // Counts encoded bytes, not chars: "é" is 1 char but 2 bytes.
            s.toByteArray(Charsets.UTF_8).size.toLong()
        } catch (_: Throwable) {
            -1L
        }
    }

    /**
     * Same length as the input, with every char replaced by '*'.
     */
    fun maskChars(cs: CharArray): CharArray {
        // Only the length of cs is used; its contents are never read.
        val out = CharArray(cs.size)
        for (i in out.indices) out[i] = '*'
        return out
    }
}
