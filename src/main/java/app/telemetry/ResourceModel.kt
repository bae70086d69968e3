/*
 * Describes one network resource record for kotlinx.serialization. Multi-word URL fields and the
 * status code are written under snake_case keys. A null nf holds no extra request detail.
 */
package app.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class-level serial name "resource" is the type name used in polymorphic serialization.
 */
@Serializable
@SerialName("resource")
data class ResourceModel(
    val id: String,
    val type: String,
    val method: String,
    val url: String,
    @SerialName("url_host")
    val urlHost: String,
    @SerialName("url_path")
    val urlPath: String,
    @SerialName("url_query")
    val urlQuery: String,
    @SerialName("url_scheme")
    val urlScheme: String,
    @SerialName("status_code")
    val statusCode: Int,
    val duration: Long,
    val nf: ResourceNFModel?
)
