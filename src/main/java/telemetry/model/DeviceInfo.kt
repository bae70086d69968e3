/*
 * Holds four device description strings, each encoded under its own property name.
 */
package telemetry.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("device")
data class DeviceInfo(
    val type: String,
    val brand: String,
    val model: String,
    val name: String,
)
