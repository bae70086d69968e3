/*
 * Nullable key, port and sticky values; only nfKey can be reassigned.
 */
package app.model

data class Entry(
    var nfKey: String?,
    val nfPort: Int?,
    val nfSticky: String?
)
