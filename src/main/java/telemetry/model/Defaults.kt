/*
 * Groups five nested serializable models into one object; each property name becomes its encoded
 * key.
 */
package telemetry.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.galsanor.sdkeum.model.defaults.DefaultModel")
data class Defaults(
    val stc: StcModel,
    val client: ClientInfo,
    val device: DeviceInfo,
    val native: NativeInfo,
    val os: OsModel
)
