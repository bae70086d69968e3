/*
 * Serializable error record with an optional nested resource object, written under the key
 * resource.
 */
package app.error

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("error")
data class ErrorInfo(val id: String, val type: String, val source: String, val message: String, val stack: String, @SerialName("resource") val errorResource: ErrorResourceModel?)
