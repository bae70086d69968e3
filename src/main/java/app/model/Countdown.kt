/*
 * Remaining time split into days, hours, minutes and seconds, each kept as text.
 */
package app.model

data class Countdown(
    val days: String,
    val hours: String,
    val minutes: String,
    val seconds: String
)
