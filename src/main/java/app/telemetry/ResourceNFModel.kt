/*
 * Describes the nested nf object of a resource record: three required strings, serialized under
 * the keys project_key, segment_key and request_type.
 */
package app.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("nf")
data class ResourceNFModel(
    @SerialName("project_key")
    val projectKey: String,
    @SerialName("segment_key")
    val segmentKey: String,
    @SerialName("request_type")
    val requestType: String,
)
