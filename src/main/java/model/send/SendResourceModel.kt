/*
 * Carries the same context sections as the error payload, with a resource section in place of the
 * error section, serialized as one payload.
 */
package model.send

import app.model2.EventModel
import app.model2.SessionInfo
import app.model2.ViewInfo
import app.telemetry.ResourceModel
import kotlinx.serialization.Serializable
import telemetry.model.ClientInfo
import telemetry.model.DeviceInfo
import telemetry.model.NativeInfo
import telemetry.model.OsModel
import telemetry.model.StcModel

/**
 * Each of the nine nullable fields must be passed explicitly, since none declares a default value.
 */
@Serializable
data class SendResourceModel(
    val stc: StcModel?,
    val client: ClientInfo?,
    val device: DeviceInfo?,
    val native: NativeInfo?,
    val os: OsModel?,
    val event: EventModel?,
    val session: SessionInfo?,
    val view: ViewInfo?,
    val resource: ResourceModel?,
)
