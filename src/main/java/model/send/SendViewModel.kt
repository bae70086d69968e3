/*
 * Holds the same nullable telemetry sections as the session payload plus view details, giving one
 * serializable object for reporting a view.
 */
package model.send

import app.model2.EventModel
import app.model2.SessionInfo
import app.model2.ViewInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import telemetry.model.ClientInfo
import telemetry.model.DeviceInfo
import telemetry.model.NativeInfo
import telemetry.model.OsModel
import telemetry.model.StcModel

/**
 * The fixed serial name keeps encoded output unchanged if this class is renamed or moved.
 */
@Serializable
@SerialName("com.galsanor.sdkeum.model.send.SendViewModel")
data class SendViewModel(
    val stc:StcModel?,
    val client:ClientInfo?,
    val device:DeviceInfo?,
    val native:NativeInfo?,
    val os:OsModel?,
    val event:EventModel?,
    val session:SessionInfo?,
    val view:ViewInfo?
)
