/*
 * Sorts a class name into a category label by case-insensitive substring match against the enum
 * constant names.
 */
package analytics

import java.util.Locale

enum class LogCategory(val type: String) {
    SESSION("session"),
    VIEW("view"),
    RESOURCE("resource"),
    ERROR("error"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Checks run in declaration order and the first hit wins, so "SessionErrorView" gives
         * "session"; a name with no match gives "unknown".
         */
        fun categorize(className: String): String {
            return when {
                className.lowercase(Locale.ROOT).contains(SESSION.name.lowercase(Locale.ROOT)) -> SESSION.type
                className.lowercase(Locale.ROOT).contains(VIEW.name.lowercase(Locale.ROOT)) -> VIEW.type
                className.lowercase(Locale.ROOT).contains(RESOURCE.name.lowercase(Locale.ROOT)) -> RESOURCE.type
                className.lowercase(Locale.ROOT).contains(ERROR.name.lowercase(Locale.ROOT)) -> ERROR.type
                else -> UNKNOWN.type
            }
        }
    }
}
