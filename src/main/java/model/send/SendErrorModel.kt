/*
 * Holds the shared context sections plus an error section as one serializable error payload.
 */
package model.send

import app.model2.EventModel
import app.model2.SessionInfo
import app.model2.ViewInfo
import app.error.ErrorInfo
import kotlinx.serialization.Serializable
import telemetry.model.ClientInfo
import telemetry.model.DeviceInfo
import telemetry.model.NativeInfo
import telemetry.model.OsModel
import telemetry.model.StcModel

/**
 * No field has a default, so callers pass all nine, using null for any section they lack.
 */
@Serializable
data class SendErrorModel(
    val stc: StcModel?,
    val client: ClientInfo?,
    val device: DeviceInfo?,
    val native: NativeInfo?,
    val os: OsModel?,
    val event: EventModel?,
    val session: SessionInfo?,
    val view: ViewInfo?,
    val error: ErrorInfo?,
)
