/*
 * Serializable session record whose only field is its id, under the serial name "session".
 */
package app.model2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("session")
data class SessionInfo(
    val id: String
)
