package app.model2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One shown activity or fragment; loadTime is in nanoseconds, from creation to resume.
 */
@Serializable
@SerialName("view")
data class ViewInfo(
    val id: String,
    val name: String,
    val type: String,
    val path: String,
    @SerialName("load_time")
    val loadTime: Long
)
