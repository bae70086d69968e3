/*
 * Each reader looks the name up once and converts it without throwing.
 */
package o7

// Readers for the name=value pairs of a queue reply. A missing or unreadable value is null.
fun Map<String, String?>.stringParam(name: String): String? = this[name]

/**
 * For example, "12" gives 12, while "1.5", "" or a missing name give null.
 */
fun Map<String, String?>.intParam(name: String): Int? = this[name]?.toIntOrNull()

fun Map<String, String?>.longParam(name: String): Long? = this[name]?.toLongOrNull()

fun Map<String, String?>.decimalParam(name: String): Double? = this[name]?.toDoubleOrNull()
