/*
 * Holds a format version and an agent's type and version, serialized as "stc" with snake_case JSON
 * keys.
 */
package telemetry.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("stc")
data class StcModel(
    @SerialName("eum_format_version")
    val eumFormatVersion: Int,
    @SerialName("eum_agent_type")
    val eumAgentType: String,
    @SerialName("eum_agent_version")
    val eumAgentVersion: String,
)
