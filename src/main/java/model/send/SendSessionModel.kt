/*
 * Bundles client, device, OS and event telemetry with session details into one serializable
 * payload; every section is nullable, so a sender may leave out any part.
 */
package model.send

import app.model2.EventModel
import app.model2.SessionInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import telemetry.model.ClientInfo
import telemetry.model.DeviceInfo
import telemetry.model.NativeInfo
import telemetry.model.OsModel
import telemetry.model.StcModel

/**
 * The fixed serial name, not the Kotlin class name, identifies this type once serialized, so
 * renaming the class keeps encoded data stable.
 */
@Serializable
@SerialName("com.galsanor.sdkeum.model.send.SendSessionModel")
data class SendSessionModel(
    val stc:StcModel?,
    val client:ClientInfo?,
    val device:DeviceInfo?,
    val native:NativeInfo?,
    val os:OsModel?,
    val event:EventModel?,
    val session:SessionInfo?,
)
