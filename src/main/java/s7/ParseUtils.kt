/*
 * Stateless converters for queue reply values: a header date to epoch milliseconds, and
 * URL-encoded text back to plain text.
 */
package s7

import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale

object ParseUtils {
    /** The reply's Date header (RFC 1123) as epoch milliseconds, or null when it can't be read. */
    fun parseDate(date: String): Long? =
        runCatching { SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(date)?.time }.getOrNull()

    fun currentTime(): Long = System.currentTimeMillis()

    /** The wait page's address arrives URL-encoded. */
    fun toVwrHtml(value: String?): String? = value?.let { URLDecoder.decode(it, "UTF-8") }

    fun toLiveMessage(value: String?): String? = value?.let { URLDecoder.decode(it, "UTF-8") }
}
