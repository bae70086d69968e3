/*
 * Operating-system name and version, serialized with the serial name "os".
 */
package telemetry.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("os")
data class OsModel(
    val name: String,
    val version: String
)
