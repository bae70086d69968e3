/*
 * Serializable result pairing a success flag with a version string, under a fixed serial name.
 */
package app.model2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.galsanor.sdkeum.model.ResultModel")
data class ResultModel(val isSuccess: Boolean, val version: String)
