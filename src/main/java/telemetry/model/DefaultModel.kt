package telemetry.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps the descriptor name unchanged if this class moves packages.
 */
@Serializable
@SerialName("com.galsanor.sdkeum.model.defaults.DefaultModel")
internal data class DefaultModel(
    val stc: StcModel,
    val client: ClientModel,
    val device: DeviceModel,
    val native: NativeModel,
    val os: OsModel
)
