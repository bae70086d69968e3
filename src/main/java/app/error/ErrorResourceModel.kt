/*
 * Serializable request details, with the status code written under the key status_code.
 */
package app.error

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("resource")
data class ErrorResourceModel(@SerialName("status_code") val statusCode: Int, val method: String, val url: String)
