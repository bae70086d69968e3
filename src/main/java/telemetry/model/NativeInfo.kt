/*
 * Encodes the app name under the key app_name, not appName.
 */
package telemetry.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("native")
data class NativeInfo(
    @SerialName("app_name")
    val appName: String
)
