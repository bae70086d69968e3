/*
 * Serializable event record holding a type and a Long date, serialized as "event".
 */
package app.model2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("event")
data class EventModel(
    val date: Long,
    val type: String
)
