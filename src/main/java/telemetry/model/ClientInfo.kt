package telemetry.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class serial name never renames the property key; Defaults' property names supply
 * those.
 */
@Serializable
@SerialName("client")
data class ClientInfo(
    val id: String,
)
